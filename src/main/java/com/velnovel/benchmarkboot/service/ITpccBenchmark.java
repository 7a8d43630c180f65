/*
 * Fixes the benchmark type to TPCC, which also selects its database name.
 */
package com.velnovel.benchmarkboot.service;

import com.velnovel.benchmarkboot.model.benchmark.BenchmarkType;

public interface ITpccBenchmark extends IBenchmark {
	@Override
	default BenchmarkType getType() {
		return BenchmarkType.TPCC;
	}
}
