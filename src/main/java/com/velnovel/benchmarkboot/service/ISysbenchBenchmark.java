/*
 * Fixes the benchmark type to SYSBENCH, which also selects its database name.
 */
package com.velnovel.benchmarkboot.service;

import com.velnovel.benchmarkboot.model.benchmark.BenchmarkType;

public interface ISysbenchBenchmark extends IBenchmark {
	@Override
	default BenchmarkType getType() {
		return BenchmarkType.SYSBENCH;
	}
}
