#!/usr/bin/env bash
# Stand-in for the TPC-C kit's runDatabaseBuild.sh: creates the bmsql_* tables and loads the TPC-C initial population.
# Usage: runDatabaseBuild.sh <conf>
exec java -Dtpcc.home="$(cd "$(dirname "$0")" && pwd)" -cp "$(dirname "$0")/../target/stubs.jar" stubs.tpcc.DatabaseBuild "$@"
