/*
 * Each benchmark reports its type, and that type picks its database name from the connection
 * record held in the shared context.
 */
package com.velnovel.benchmarkboot.service;

import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkType;

public interface IBenchmark {
	BenchmarkType getType();

	default String getBenchmarkDbName() {
		return BenchmarkContext.getInstance().getBenchmarkDbInfo().getDbName(getType());
	}
}
