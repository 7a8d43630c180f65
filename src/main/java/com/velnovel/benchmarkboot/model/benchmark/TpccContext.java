/*
 * Singleton run state for TPC-C; it mirrors SysbenchContext but wires in TpccTpmcProcessor. Lombok
 * @Data supplies the runInfo and lastOutputLine accessors.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.entity.TpccRunInfo;

import lombok.Data;

@Data
public class TpccContext extends RunningContext {

    private static final TpccContext INSTANCE = new TpccContext();

    private String lastOutputLine = null;

    private TpccRunInfo runInfo;

    private TpccContext() {
    }

    public static TpccContext getInstance() {
        return INSTANCE;
    }

    @Override
    public int getTaskId() {
        // Returns -1 while no run is attached.
        return runInfo != null ? runInfo.getId().intValue() : -1;
    }

    @Override
    public QpsLineProcessor newRealtimeQpsProcessor() {
        // A fresh processor also resets the first-line check that discards a leading zero result.
        realtimeQpsProcessor = new TpccTpmcProcessor();
        return realtimeQpsProcessor;
    }

    public void setLastOutputLine(String lastOutputLine) {
        this.lastOutputLine = lastOutputLine;
    }

}
