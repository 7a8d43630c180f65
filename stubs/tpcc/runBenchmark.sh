#!/usr/bin/env bash
# Stand-in for the TPC-C kit's runBenchmark.sh: runs the TPC-C transaction mix and reports tpmC.
# Usage: runBenchmark.sh <conf> (the tpmC lines go to stdout; response times to my_result_<runId>/ when a run id is set)
exec java -Dtpcc.home="$(cd "$(dirname "$0")" && pwd)" -cp "$(dirname "$0")/../target/stubs.jar" stubs.tpcc.Benchmark "$@"
