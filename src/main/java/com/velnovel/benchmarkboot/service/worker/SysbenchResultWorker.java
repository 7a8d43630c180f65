/*
 * Extracts the per-interval QPS figure from sysbench's periodic report lines, for a result worker
 * bound to a SysbenchContext and a websocket Session.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.velnovel.benchmarkboot.model.benchmark.SysbenchContext;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysbenchResultWorker extends BaseResultWorker {

    private static final Logger log = LoggerFactory.getLogger(SysbenchResultWorker.class);

    /**
     * Reused across calls and cleared at the start of each, so one instance parses one line at a
     * time.
     */
    private final StringBuilder stringBuilder = new StringBuilder(10);

    public SysbenchResultWorker(SysbenchContext context, Session session) {
        super(context, session);
        this.waitTimeoutMillis = 2000;
    }

    @Override
    protected String processLine(final String line) {
        // [ 1s ] thds: 8 tps: 78678.82 qps: 630630.82 (r/w/o: 629584.46/0.00/1046.36) lat (ms,95%): 0.14 err/s: 0.00 reconn/s: 0.00
        if (line.isEmpty() || line.charAt(0) != '[') {
            // Lines that are not interval reports yield null rather than an error.
            return null;
        }

        stringBuilder.setLength(0);

        final int EXPECTED_COUNT = 1;
        int writtenFields = 0;
        final int len = line.length();
        // At least there should be 5 characters left.
        int idx = 2;
        // Finds the first 'qps' at index 2 or later that has more than five characters from its
        // start to the end of the line. If there is none, idx ends at len and the copy below adds
        // nothing.
        for (; idx < len; ) {
            if (idx < len - 5) {
                char ch1 = line.charAt(idx);
                char ch2 = line.charAt(idx + 1);
                char ch3 = line.charAt(idx + 2);
                if (ch1 == 'q' && ch2 == 'p' && ch3 == 's') {
                    break;
                }
            }
            ++idx;
        }
        idx += "qps: ".length();

        for (; idx < len; ++idx) {
            char ch = line.charAt(idx);
            if (ch == ' ') {
                ++writtenFields;
                break;
            }
            stringBuilder.append(ch);
        }

        // A space must follow the value: the sample line above gives 630630.82, but a missing
        // 'qps', or a value at the very end of the line, throws.
        if (writtenFields != EXPECTED_COUNT) {
            throw new IllegalStateException("Failed to parse sysbench output");
        }

        return stringBuilder.toString();
    }

}
