/*
 * A single shared running context that keeps no stored history: it has no task id or run info,
 * keeps the last output line in its own field, and creates a sysbench QPS processor on demand.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.exception.HistoryNotSupportException;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Because callSuper is false, equality and hash use only lastOutputLine.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class TransferContext extends RunningContext {
    /**
     * The instance is created eagerly when the class initializes, and the private constructor
     * keeps it the only one.
     */
    private static final TransferContext INSTANCE = new TransferContext();
    private String lastOutputLine = null;

    private TransferContext() {
    }

    public static TransferContext getInstance() {
        return INSTANCE;
    }

    @Override
    public int getTaskId() {
        // This context has no task id, so asking for one throws instead of returning a value.
        throw new HistoryNotSupportException();
    }

    @Override
    public ILoggedBenchmarkRunInfo getRunInfo() {
        return null;
    }

    @Override
    public QpsLineProcessor newRealtimeQpsProcessor() {
        // Each call replaces the inherited realtimeQpsProcessor with a fresh processor, so any
        // state from an earlier processor is dropped.
        realtimeQpsProcessor = new SysbenchQpsProcessor();
        return realtimeQpsProcessor;
    }

    @Override
    public String getLastOutputLine() {
        return lastOutputLine;
    }

    @Override
    public void setLastOutputLine(final String lastOutputLine) {
        this.lastOutputLine = lastOutputLine;
    }
}
