/*
 * Singleton run state for sysbench. Lombok @Data generates the runInfo and lastOutputLine
 * accessors, and the generated getRunInfo fulfils the abstract one.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.entity.SysbenchRunInfo;

import lombok.Data;

@Data
public class SysbenchContext extends RunningContext {

    private static final SysbenchContext INSTANCE = new SysbenchContext();

    private String lastOutputLine = null;

    private SysbenchRunInfo runInfo;

    private SysbenchContext() {
    }

    public static SysbenchContext getInstance() {
        return INSTANCE;
    }

    @Override
    public int getTaskId() {
        // Returns -1 while no run is attached.
        return runInfo != null ? runInfo.getId().intValue() : -1;
    }

    @Override
    public QpsLineProcessor newRealtimeQpsProcessor() {
        // Each call replaces the processor, so its line counter starts again from zero.
        realtimeQpsProcessor = new SysbenchQpsProcessor();
        return realtimeQpsProcessor;
    }

    public void setLastOutputLine(String lastOutputLine) {
        this.lastOutputLine = lastOutputLine;
    }

}
