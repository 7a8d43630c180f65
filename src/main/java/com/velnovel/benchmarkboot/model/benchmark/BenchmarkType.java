package com.velnovel.benchmarkboot.model.benchmark;

public enum BenchmarkType {
    SYSBENCH("Sysbench"),
    TPCC("TPC-C"),
    TPCH("TPC-H"),
    TRANSFER("Transfer");
    private final String name;

    BenchmarkType(String name) {
        // Runs during enum initialization, so a blank display name makes loading BenchmarkType
        // itself fail.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Empty benchmark name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
