#!/usr/bin/env bash
# Stand-in for the TPC-C kit's kill_tpcc.sh: stops the load or benchmark this kit is running, by
# the pid it recorded in tpcc.pid, and only if that pid is still one of this kit's Java processes.
home="$(cd "$(dirname "$0")" && pwd)"
pidfile="$home/tpcc.pid"
if [ ! -f "$pidfile" ]; then
    echo "No TPC-C job is running"
    exit 0
fi
pid="$(tr -dc '0-9' < "$pidfile")"
if [ -z "$pid" ] || ! tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q "stubs\.tpcc\."; then
    echo "No TPC-C job is running (stale pid file)"
    rm -f "$pidfile"
    exit 0
fi
kill -TERM "$pid"
# The job prints its summary on the way out; wait for it to end.
for _ in $(seq 1 150); do
    kill -0 "$pid" 2>/dev/null || { echo "Stopped TPC-C job $pid"; exit 0; }
    sleep 0.1
done
echo "TPC-C job $pid did not stop within 15 s" >&2
exit 1
