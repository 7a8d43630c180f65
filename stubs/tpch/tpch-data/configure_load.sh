#!/usr/bin/env bash
# Stand-in for the TPC-H kit's configure_load.sh: records the bulk loader's parallelism
# (usage: configure_load.sh <parallelism>; 0 means one thread per CPU). Java: stubs.tpch.ConfigureLoad.
exec java -Dtpch.home="$(dirname "$0")/.." -cp "$(dirname "$0")/../../target/stubs.jar" stubs.tpch.ConfigureLoad "$@"
