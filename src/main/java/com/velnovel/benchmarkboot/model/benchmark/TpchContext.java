/*
 * Singleton run state for TPC-H, which has no task id and no streaming throughput parsing.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.entity.TpchRunInfo;

import lombok.Data;

@Data
public class TpchContext extends RunningContext {

    private static final TpchContext INSTANCE = new TpchContext();

    private String lastOutputLine = null;

    private TpchRunInfo runInfo;

    private TpchContext() {
    }

    public static TpchContext getInstance() {
        return INSTANCE;
    }

    @Override
    public int getTaskId() {
        // Always 0, whatever runInfo holds.
        return 0;
    }

    @Override
    public QpsLineProcessor newRealtimeQpsProcessor() {
        // Callers must not ask for a realtime processor for TPC-H; this method never sets
        // realtimeQpsProcessor.
        throw new UnsupportedOperationException("TPC-H does not support realtime processor");
    }

    public void setLastOutputLine(String lastOutputLine) {
        this.lastOutputLine = lastOutputLine;
    }

}
