#!/usr/bin/env bash
# Stops the relay started by stubs/start.sh (the stand-in for the target database's front end),
# by the pid in stubs/target/relay.pid. MariaDB is left running.
set -euo pipefail

STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PID_FILE="$STUBS_DIR/target/relay.pid"

if [ ! -f "$PID_FILE" ]; then
    echo "[stubs/stop.sh] relay not running (no pid file)"
    exit 0
fi
pid="$(cat "$PID_FILE")"
if kill -0 "$pid" 2>/dev/null && grep -q 'stubs.relay.Relay' "/proc/$pid/cmdline" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 0.5
    done
    if kill -0 "$pid" 2>/dev/null; then
        kill -9 "$pid"
    fi
    echo "[stubs/stop.sh] relay stopped (pid $pid)"
else
    echo "[stubs/stop.sh] relay not running (stale pid file)"
fi
rm -f "$PID_FILE"
