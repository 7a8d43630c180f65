#!/usr/bin/env bash
# Stand-in for the TPC-C kit's runProcedureBuild.sh: creates the stored procedures of the five TPC-C transactions.
# Usage: runProcedureBuild.sh <conf>
exec java -Dtpcc.home="$(cd "$(dirname "$0")" && pwd)" -cp "$(dirname "$0")/../target/stubs.jar" stubs.tpcc.ProcedureBuild "$@"
