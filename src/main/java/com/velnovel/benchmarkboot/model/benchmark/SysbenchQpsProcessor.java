/*
 * Extracts the qps value from sysbench's periodic report lines, like the sample in the comments
 * below. processLine wraps the number in a QpsDataRecord labelled QPS with no time, while
 * processQps returns the bare Float. Both reuse one StringBuilder and increment curLine only for
 * lines that yield a value.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;

public class SysbenchQpsProcessor implements QpsLineProcessor {

    /**
     * Shared by both parse methods and reset at the start of each parse, so each call overwrites
     * the previous text.
     */
    private final StringBuilder qpsStringBuilder = new StringBuilder(10);

    private int curLine = 0;

    public Float processQps(String line) {
        int len = line.length();
        // [ 15s ] thds: 64 tps: 133708.91 qps: 133708.91 (r/w/o: 96956.32/17400.08/19352.51) lat (ms,95%): 30.81 err/s: 1509.48 reconn/s: 0.00
        if (len >= 3 && line.charAt(0) == '[') {
            // Takes the first occurrence of qps; adding 5 skips "qps: ". For the sample line the
            // loop collects "133708.91" and stops at the following space.
            int idx = line.indexOf("qps");
            if (idx == -1) {
                return null;
            }
            // skip "qps: "
            qpsStringBuilder.setLength(0);
            for (int i = idx + 5; i < len; ++i) {
                if (line.charAt(i) == ' ') {
                    break;
                } else {
                    qpsStringBuilder.append(line.charAt(i));
                }
            }
            // Empty when qps ends the line or a space comes right after the skipped prefix.
            if (qpsStringBuilder.length() == 0) {
                return null;
            }

            // valid qps
            curLine++;
            // Float.valueOf throws NumberFormatException if the collected text is not a number.
            return Float.valueOf(qpsStringBuilder.toString());
        } else {
            return null;
        }
    }

    @Override
    public QpsDataRecord processLine(String line) {
        int len = line.length();
        // [ 15s ] thds: 64 tps: 133708.91 qps: 133708.91 (r/w/o: 96956.32/17400.08/19352.51) lat (ms,95%): 30.81 err/s: 1509.48 reconn/s: 0.00
        if (len >= 3 && line.charAt(0) == '[') {
            int idx = line.indexOf("qps");
            if (idx == -1) {
                return null;
            }
            // skip "qps: "
            qpsStringBuilder.setLength(0);
            for (int i = idx + 5; i < len; ++i) {
                if (line.charAt(i) == ' ') {
                    break;
                } else {
                    qpsStringBuilder.append(line.charAt(i));
                }
            }
            if (qpsStringBuilder.length() == 0) {
                return null;
            }

            // valid qps
            curLine++;
            Float qps = Float.valueOf(qpsStringBuilder.toString());
            // Parsing matches processQps; the record carries a null time and the label QPS.
            return new QpsDataRecord(null, "QPS", qps);
        } else {
            return null;
        }
    }

    /**
     * Number of lines that produced a value since this processor was created.
     */
    public int getCurLine() {
        return curLine;
    }
}
