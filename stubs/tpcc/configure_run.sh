#!/usr/bin/env bash
# Stand-in for the TPC-C kit's configure_run.sh: records the run settings (warehouses, terminals, minutes, remote percentages, run id, stored procedures) in the props file.
# Usage: configure_run.sh <conf> <warehouses> <terminals> <runMins> <newOrderRemote%> <paymentRemote%> <runId|-1> <useStoredProcedure 1|0>
exec java -Dtpcc.home="$(cd "$(dirname "$0")" && pwd)" -cp "$(dirname "$0")/../target/stubs.jar" stubs.tpcc.Configure run "$@"
