/*
 * Contract for run records that have a log file path and a status and take their duration in
 * seconds, plus shared descriptions for import tasks.
 */
package com.velnovel.benchmarkboot.entity;

import com.velnovel.benchmarkboot.model.RunningStatus;

public interface ILoggedBenchmarkRunInfo {

    /* 日志描述 */
    String SYSBENCH_PREPARE_DESC = "Sysbench 导入任务";
    String TPCC_PREPARE_DESC = "TPC-C 导入任务";
    String TPCH_PREPARE_DESC = "TPC-H 导入任务";

    String getLogFilePath();

    RunningStatus getStatus();

    void setStatus(final RunningStatus status);

    void setTimeSec(int s);

}
