/*
 * Defines the lifecycle a benchmark service exposes: updating connection settings, preparing data,
 * warming up, running, stopping and reporting status.
 */
package com.velnovel.benchmarkboot.service;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.model.BenchmarkStatus;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.bo.BaseRunProperty;

public interface IBenchmarkService extends IBenchmark {
	/**
	 * Update config file
	 */
	void updateDbInfo(BenchmarkDbInfo dbInfo);

	void runBenchmark(BaseRunProperty property, RunningContext context);

	void stop();

	/**
	 * Prepare and run both receive the run settings and the running context.
	 */
	void prepare(BaseRunProperty property, RunningContext context);

	BenchmarkStatus getStatus();

	void warmup();
}
