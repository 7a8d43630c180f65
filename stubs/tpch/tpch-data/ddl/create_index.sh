#!/usr/bin/env bash
# Stand-in for the TPC-H kit's create_index.sh: creates the secondary indexes on the join columns
# of the 22 queries in the database of TPCH_HOME/conn-params.conf. Java: stubs.tpch.CreateIndex.
exec java -Dtpch.home="$(dirname "$0")/../.." -cp "$(dirname "$0")/../../../target/stubs.jar" stubs.tpch.CreateIndex "$@"
