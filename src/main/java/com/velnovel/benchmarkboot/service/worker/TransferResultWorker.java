/*
 * Passes transfer output lines from the shared context to a websocket session through
 * BaseResultWorker, with the inherited wait timeout set to 5000 ms.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.velnovel.benchmarkboot.model.benchmark.TransferContext;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handle websocket session message
 */
public class TransferResultWorker extends BaseResultWorker {
    private static final Logger log = LoggerFactory.getLogger(TransferResultWorker.class);

    public TransferResultWorker(TransferContext context, Session session) {
        super(context, session);
        waitTimeoutMillis = 5 * 1000;
    }

    @Override
    protected String processLine(String line) {
        // An empty line yields null; any other line is returned unchanged.
        if (line.isEmpty()) {
            return null;
        }

        return line;
    }
}
