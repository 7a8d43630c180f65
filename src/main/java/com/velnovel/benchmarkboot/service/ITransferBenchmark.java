/*
 * Fixes the benchmark type to TRANSFER, which also selects its database name.
 */
package com.velnovel.benchmarkboot.service;

import com.velnovel.benchmarkboot.model.benchmark.BenchmarkType;

public interface ITransferBenchmark extends IBenchmark {
	@Override
	default BenchmarkType getType() {
		return BenchmarkType.TRANSFER;
	}
}
