#!/usr/bin/env bash
# Stand-in for the TPC-C kit's configure_load.sh: records the load settings (warehouses, load workers, mode, partitions, warehouse range) in the props file.
# Usage: configure_load.sh <conf> <warehouses> <loadWorkers> <MYSQL|AUTO|DRDS> <partitions> [startWarehouse [endWarehouse]]
exec java -Dtpcc.home="$(cd "$(dirname "$0")" && pwd)" -cp "$(dirname "$0")/../target/stubs.jar" stubs.tpcc.Configure load "$@"
