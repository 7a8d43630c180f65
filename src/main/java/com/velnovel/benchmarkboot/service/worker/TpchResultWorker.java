/*
 * Adapts the base result worker to a TPC-H context and websocket session, with a 5000 ms wait
 * timeout.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.velnovel.benchmarkboot.model.benchmark.TpchContext;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TpchResultWorker extends BaseResultWorker {
    private static final Logger log = LoggerFactory.getLogger(TpchResultWorker.class);

    public TpchResultWorker(TpchContext context, Session session) {
        super(context, session);

        this.waitTimeoutMillis = 5000;
    }

    @Override
    protected String processLine(String line) {
        // Empty lines map to null; any other line, including whitespace-only ones, is returned
        // unchanged.
        if (line.isEmpty()) {
            return null;
        }
        return line;
    }
}
