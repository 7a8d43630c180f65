#!/usr/bin/env bash
# Stand-in for the TPC-C kit's process_rt.sh: prints per-transaction response-time statistics of a result directory.
# Usage: process_rt.sh <resultDir>
exec java -Dtpcc.home="$(cd "$(dirname "$0")" && pwd)" -cp "$(dirname "$0")/../target/stubs.jar" stubs.tpcc.ProcessRt "$@"
