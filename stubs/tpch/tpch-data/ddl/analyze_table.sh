#!/usr/bin/env bash
# Stand-in for the TPC-H kit's analyze_table.sh: runs ANALYZE TABLE on the eight TPC-H tables of
# the database in TPCH_HOME/conn-params.conf. Java: stubs.tpch.AnalyzeTable.
exec java -Dtpch.home="$(dirname "$0")/../.." -cp "$(dirname "$0")/../../../target/stubs.jar" stubs.tpch.AnalyzeTable "$@"
