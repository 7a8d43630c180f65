/*
 * Holds a list of QPS records plus the two runs being compared, which are filled in through the
 * setters after construction.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class QpsCompareResult<T extends ILoggedBenchmarkRunInfo> {

    private List<QpsDataRecord> qpsInCompareList;

    private T task1;

    private T task2;

    public QpsCompareResult(List<QpsDataRecord> qpsResultList) {
        // The list is stored as given, not copied.
        this.qpsInCompareList = qpsResultList;
    }

    public void setTask1(T task1) {
        this.task1 = task1;
    }

    public void setTask2(T task2) {
        this.task2 = task2;
    }
}
