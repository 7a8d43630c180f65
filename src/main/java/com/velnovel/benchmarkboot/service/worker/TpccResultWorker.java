/*
 * Extracts a value from TPC-C result lines that begin with '[', for a result worker bound to a
 * TpccContext and a websocket Session.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.velnovel.benchmarkboot.model.benchmark.TpccContext;

import javax.websocket.Session;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TpccResultWorker extends BaseResultWorker {

    private static final Logger log = LoggerFactory.getLogger(TpccResultWorker.class);

    private final StringBuilder stringBuilder = new StringBuilder(10);

    public TpccResultWorker(TpccContext context, Session session) {
        super(context, session);
        this.waitTimeoutMillis = 5000;
    }

    @Override
    protected String processLine(final String line) {
        // a result line has 6 ':'-separated parts; the 5th holds the value before a tab
        if (line.isEmpty() || line.charAt(0) != '[') {
            return null;
        }

        // StringUtils.split merges adjacent separators and drops empty tokens, so the count of 6
        // is of non-empty fields. Any other count throws.
        final String[] parts = StringUtils.split(line, ":");
        if (parts.length != 6) {
            throw new IllegalStateException("Failed to parse TPC-C output");
        }

        final String[] subParts = StringUtils.split(parts[4], '\t');
        if (subParts.length != 2) {
            throw new IllegalStateException("Failed to parse TPC-C output");
        }

        // Leading whitespace is stripped from the text before the tab, and any trailing spaces in
        // it are kept.
        return StringUtils.stripStart(subParts[0], null);
    }

}
