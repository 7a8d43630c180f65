#!/usr/bin/env bash
# Setup of the stand-ins (see README), safe to run again:
# - installs from Debian's packages what is missing: sysbench; Java and Maven for the build;
#   MariaDB server and client only when nothing answers on the backend port, which is then
#   started with root reachable over TCP with an empty password;
# - builds the stand-ins (stubs/target/stubs.jar);
# - starts the relay that stands in for the target database's front end, in the background,
#   with its pid in stubs/target/relay.pid and its log in stubs/target/relay.log, and waits
#   until it accepts connections. Does nothing when that relay is already running.
# Settings (environment): RELAY_PORT (3307), RELAY_BACKEND_HOST (127.0.0.1),
# RELAY_BACKEND_PORT (3306), RELAY_ADMIN_USER (root), RELAY_ADMIN_PASSWORD (empty).
# stubs/stop.sh stops the relay by its pid.
set -euo pipefail

STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export RELAY_PORT="${RELAY_PORT:-3307}"
export RELAY_BACKEND_HOST="${RELAY_BACKEND_HOST:-127.0.0.1}"
export RELAY_BACKEND_PORT="${RELAY_BACKEND_PORT:-3306}"
export RELAY_ADMIN_USER="${RELAY_ADMIN_USER:-root}"
export RELAY_ADMIN_PASSWORD="${RELAY_ADMIN_PASSWORD:-}"
PID_FILE="$STUBS_DIR/target/relay.pid"
LOG_FILE="$STUBS_DIR/target/relay.log"

log() {
    echo "[stubs/start.sh] $*"
}

relay_running() {
    [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null
}

port_open() {
    (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null
}

if relay_running; then
    log "relay already running (pid $(cat "$PID_FILE")) on 127.0.0.1:$RELAY_PORT"
    exit 0
fi

SUDO=""
if [ "$(id -u)" -ne 0 ]; then
    SUDO="sudo"
fi
APT_UPDATED=0
apt_install() {
    if [ "$APT_UPDATED" -eq 0 ]; then
        $SUDO apt-get update -q
        APT_UPDATED=1
    fi
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q "$@"
}

# Tools
command -v sysbench >/dev/null || apt_install sysbench
command -v java >/dev/null || apt_install openjdk-17-jdk-headless
command -v mvn >/dev/null || apt_install maven

# MariaDB behind the relay
if ! port_open "$RELAY_BACKEND_HOST" "$RELAY_BACKEND_PORT"; then
    case "$RELAY_BACKEND_HOST" in
        127.0.0.1|localhost) ;;
        *) log "nothing answers on $RELAY_BACKEND_HOST:$RELAY_BACKEND_PORT"; exit 1 ;;
    esac
    if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
        apt_install mariadb-server mariadb-client
    fi
    if [ "$RELAY_BACKEND_PORT" != 3306 ]; then
        printf '[mysqld]\nport = %s\nbind-address = 127.0.0.1\n' "$RELAY_BACKEND_PORT" \
            | $SUDO tee /etc/mysql/mariadb.conf.d/60-stubs-port.cnf >/dev/null
    fi
    log "starting MariaDB"
    if ! $SUDO service mariadb start; then
        $SUDO setsid nohup mysqld_safe >/dev/null 2>&1 < /dev/null &
    fi
    for _ in $(seq 1 60); do
        port_open 127.0.0.1 "$RELAY_BACKEND_PORT" && break
        sleep 1
    done
    port_open 127.0.0.1 "$RELAY_BACKEND_PORT" || { log "MariaDB did not start"; exit 1; }
    # Debian's root logs in over the socket only; let it in over TCP with an empty password.
    if ! mariadb -h127.0.0.1 -P"$RELAY_BACKEND_PORT" -uroot -e 'SELECT 1' >/dev/null 2>&1; then
        $SUDO mariadb -uroot -e "ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('') OR unix_socket;
            CREATE USER IF NOT EXISTS root@'127.0.0.1' IDENTIFIED BY '';
            GRANT ALL PRIVILEGES ON *.* TO root@'127.0.0.1' WITH GRANT OPTION;
            FLUSH PRIVILEGES;"
    fi
fi

# Build (the lock keeps parallel builds of stubs/ apart).
log "building stubs/"
(cd "$STUBS_DIR" && flock /tmp/stubs-build.lock mvn -q -B -Dstyle.color=never package)

# Relay; it writes its pid file itself once it listens.
mkdir -p "$STUBS_DIR/target"
rm -f "$PID_FILE"
log "starting relay on 127.0.0.1:$RELAY_PORT -> $RELAY_BACKEND_HOST:$RELAY_BACKEND_PORT"
RELAY_PID_FILE="$PID_FILE" setsid nohup java -Xmx512m -cp "$STUBS_DIR/target/stubs.jar" stubs.relay.Relay \
    >>"$LOG_FILE" 2>&1 </dev/null &
for _ in $(seq 1 60); do
    if relay_running && port_open 127.0.0.1 "$RELAY_PORT"; then
        log "relay running (pid $(cat "$PID_FILE")), log in $LOG_FILE"
        exit 0
    fi
    sleep 0.5
done
log "relay did not start; last lines of $LOG_FILE:"
tail -20 "$LOG_FILE" >&2
exit 1
