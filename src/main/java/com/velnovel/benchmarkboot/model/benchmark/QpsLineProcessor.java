/*
 * Contract for turning one line of benchmark output into a QpsDataRecord.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;

public interface QpsLineProcessor {

    QpsDataRecord processLine(String line);
}
