#!/usr/bin/env bash
# Stand-in for the TPC-H kit's bulk loader: generates TPC-H data of the given scale factor and loads
# the eight tables into the database of TPCH_HOME/conn-params.conf (usage: load_tpch.sh <scaleFactor>).
# Java: stubs.tpch.LoadTpch.
exec java -Dtpch.home="${TPCH_HOME:-$(dirname "$0")/../tpch}" -cp "$(dirname "$0")/../target/stubs.jar" stubs.tpch.LoadTpch "$@"
