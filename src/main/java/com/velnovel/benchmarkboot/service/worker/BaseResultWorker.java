/*
 * Thread that drains the log queue of a StreamingCommandLineOutput and forwards each line as text
 * over a websocket Session. It polls the queue, sleeps for waitTimeoutMillis whenever the queue is
 * empty, and ends on the end-mark sentinel or on interruption, then sends a closing message and
 * closes the session. A line whose send fails is parked in the output's lastOutputLine, and the
 * next worker built on the same output sends that line first.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.StreamingCommandLineOutput;

import java.util.Queue;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseResultWorker extends Thread {
    private static final Logger log = LoggerFactory.getLogger(BaseResultWorker.class);

    /**
     * Volatile so that a change made from another thread ends the loop; the worker also sets it
     * itself when its sleep is interrupted.
     */
    protected volatile boolean exited = false;
    protected final Queue<String> logQueue;
    protected final Session session;

    private static final int DEFAULT_WAIT_TIMEOUT_MILLIS = 10000;
    private static final boolean PARSE_OUTPUT = false;
    private int timePoint = 1;
    StreamingCommandLineOutput commandLineOutput;
    /**
     * This value bounds how long a newly queued line can wait before it is sent.
     */
    protected int waitTimeoutMillis = DEFAULT_WAIT_TIMEOUT_MILLIS;

    protected BaseResultWorker(StreamingCommandLineOutput commandLineOutput, Session session) {
        this.commandLineOutput = commandLineOutput;
        this.logQueue = commandLineOutput.getLogQueue();
        this.session = session;
    }

    @Override
    public void run() {
        // Resends a line left over from an earlier worker's failed send, clearing it only after
        // the send succeeds so a second failure keeps it for later.
        if (commandLineOutput.getLastOutputLine() != null) {
            try {
                session.getBasicRemote().sendText(commandLineOutput.getLastOutputLine() + "\n");
                commandLineOutput.setLastOutputLine(null);
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
        String result = null;
        try {
            while (!exited) {
                String line = logQueue.poll();
                if (line == null) {
                    try {
                        Thread.sleep(waitTimeoutMillis);
                    } catch (InterruptedException e) {
                        log.warn("Result worker is interrupted");
                        // An interrupt ends the loop through this flag, and the worker still sends
                        // the closing message.
                        exited = true;
                    }
                    continue;
                }
                // the end mark is a shared sentinel, compared by reference
                if (line == ServerConstants.BENCHMARK_LOG_END_MARK) {
                    break;
                }
                // result holds the line only while it is being sent, so the catch below can tell
                // that this exact line was lost.
                result = line;
                session.getBasicRemote().sendText(line);
                result = null;
            }
            // This is reached both after the end mark and after an interrupt; a send failure here
            // skips the close.
            session.getBasicRemote().sendText("log result is empty\n");
            session.close();
        } catch (Exception e) {
            log.warn(e.getMessage());
            // Only a line whose own send failed is saved, so an error from the closing message or
            // from session.close() does not overwrite lastOutputLine.
            if (result != null) {
                commandLineOutput.setLastOutputLine(result);
            }
        }
    }

    protected abstract String processLine(String line);
}
