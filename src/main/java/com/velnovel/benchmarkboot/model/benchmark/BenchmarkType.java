/*
 * Fixed set of supported benchmark kinds, each bound to a display name taken from ServerConstants.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.model.ServerConstants;

public enum BenchmarkType {
    SYSBENCH(ServerConstants.SYSBENCH_NAME),
    TPCC(ServerConstants.TPCC_NAME),
    TPCH(ServerConstants.TPCH_NAME),
    TRANSFER(ServerConstants.TRANSFER_NAME);
    private final String name;

    BenchmarkType(String name) {
        // This runs while the enum is initialized, so a blank constant name makes class loading
        // fail with ExceptionInInitializerError.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Empty benchmark name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
