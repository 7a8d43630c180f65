/*
 * Parses TPC-C progress lines shaped like the sample below into QpsDataRecord entries labelled
 * tpmC. The time comes from the bracketed prefix and the value from the number after "Current
 * tpmC: ". A line without that prefix shape or without "Current" gives null.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;

public class TpccTpmcProcessor implements QpsLineProcessor {

    /**
     * Only its length, 25, is used: a line must be at least that long and have ']' at index 24.
     */
    private static final String LOGTIME_PREFIX = "[2022/08/18 11:00:52.552]";

    private final StringBuilder tpmcResultStringBuilder = new StringBuilder(16);

    private int curLine = 0;

    @Override
    public QpsDataRecord processLine(String line) {
        int len = line.length();
        // [2022/08/19 02:24:18.447] [INFO] Current tpmC: 126813.79
        if (len >= LOGTIME_PREFIX.length() && line.charAt(0) == '[' && line.charAt(LOGTIME_PREFIX.length() - 1) == ']') {
            int idx = line.indexOf("Current");
            if (idx == -1) {
                return null;
            }

            // Extract date time
            tpmcResultStringBuilder.setLength(0);
            // Starts at index 12, past the bracket and the date, and stops at the first '.'. For
            // the sample line this gives 02:24:18, without the milliseconds.
            for (int i = "[2022/08/18 ".length(); i < len; ++i) {
                if (line.charAt(i) == '.') {
                    break;
                } else {
                    tpmcResultStringBuilder.append(line.charAt(i));
                }
            }
            if (tpmcResultStringBuilder.length() == 0) {
                return null;
            }
            String date = tpmcResultStringBuilder.toString();

            // skip "Current tpmC: "
            tpmcResultStringBuilder.setLength(0);
            // Skips the 14 characters of "Current tpmC: " and stops at a space or a tab, giving
            // "126813.79" for the sample.
            for (int i = idx + "Current tpmC: ".length(); i < len; ++i) {
                if (line.charAt(i) == '\t' || line.charAt(i) == ' ') {
                    break;
                } else {
                    tpmcResultStringBuilder.append(line.charAt(i));
                }
            }
            if (tpmcResultStringBuilder.length() == 0) {
                return null;
            }

            // valid qps
            curLine++;
            // Skip a first result that starts with zero
            if (curLine == 1 && tpmcResultStringBuilder.charAt(0) == '0') {
                return null;
            }
            // Extract qps
            String qps = tpmcResultStringBuilder.toString();
            // Float.valueOf throws NumberFormatException if the text is not numeric.
            return new QpsDataRecord(date, "tpmC", Float.valueOf(qps));
        } else {
            return null;
        }
    }
}
