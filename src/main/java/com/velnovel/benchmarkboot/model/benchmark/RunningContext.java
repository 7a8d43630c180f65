/*
 * Base state for one running benchmark: the file its log goes to, a bounded buffer of recent
 * output lines, and a bounded buffer of parsed throughput samples fed by a per-benchmark
 * QpsLineProcessor. Subclasses create that processor through newRealtimeQpsProcessor. They also
 * supply the task id, the run info and the last-output-line accessors that
 * StreamingCommandLineOutput requires.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;

import java.io.File;
import java.util.Queue;

import org.apache.commons.collections4.QueueUtils;
import org.apache.commons.collections4.queue.CircularFifoQueue;

public abstract class RunningContext implements StreamingCommandLineOutput {

    private File logFile = null;

    /**
     * CircularFifoQueue drops its oldest element once capacity is reached, and the synchronized
     * wrapper lets the thread writing output and threads reading it share the queue.
     */
    protected Queue<String> logQueue = QueueUtils.synchronizedQueue(new CircularFifoQueue<>(ServerConstants.BUFFERED_CURRENT_RESULT_COUNT));

    protected QpsLineProcessor realtimeQpsProcessor;

    protected Queue<QpsDataRecord> realtimeQpsQueue = QueueUtils.synchronizedQueue(new CircularFifoQueue<>(ServerConstants.BUFFERED_QPS_COUNT));

    public abstract int getTaskId();

    public abstract ILoggedBenchmarkRunInfo getRunInfo();

    /**
     * Fails fast instead of returning null, so setLogFile must run before anything asks for the
     * log.
     */
    public File getLogFile() {
        if (logFile == null) {
            throw new IllegalStateException("Log file has not been set");
        }
        return logFile;
    }

    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    /**
     * Empties both buffers but leaves the current processor in place.
     */
    public void clearCircularBuffer() {
        clearLogBuffer();
        clearRealtimeQpsBuffer();
    }

    public void clearLogBuffer() {
        logQueue.clear();
    }

    public void clearRealtimeQpsBuffer() {
        realtimeQpsQueue.clear();
    }

    /**
     * The implementations shown store the new processor in realtimeQpsProcessor as well as
     * returning it.
     */
    public abstract QpsLineProcessor newRealtimeQpsProcessor();

    @Override
    public Queue<String> getLogQueue() {
        return logQueue;
    }

    public QpsLineProcessor getRealtimeQpsProcessor() {
        return realtimeQpsProcessor;
    }

    public Queue<QpsDataRecord> getRealtimeQpsQueue() {
        return realtimeQpsQueue;
    }
}
