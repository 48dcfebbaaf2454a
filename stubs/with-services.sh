#!/usr/bin/env bash
# Test/CI service start-up: stubs/with-services.sh CMD ARGS...
# Starts PostgreSQL (127.0.0.1:54329), parse-server (http://127.0.0.1:1337/parse) and the
# photo API stand-in stubs/PhotoApiServer.java (127.0.0.1:18080); waits until each
# is up, runs CMD from the repo root, stops the services and exits with CMD's status.
# Logs: /tmp/makankou-services/*.log
set -euo pipefail
[ $# -gt 0 ] || { echo "usage: $0 CMD [ARGS...]" >&2; exit 2; }
cd "$(dirname "$0")/.."

LOGS=/tmp/makankou-services
PG_PORT=54329 PARSE_PORT=1337 PHOTO_PORT=18080
PGDATA=$LOGS/pgdata
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
[ -x "$PGBIN/postgres" ] || { echo "PostgreSQL not found under /usr/lib/postgresql (apt-get install postgresql)" >&2; exit 1; }
PARSE_PID= PHOTO_PID= CMD_PID=

as_pg() { if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
fail() {
  echo "with-services: $1" >&2
  for f in "$LOGS"/*.log; do [ -f "$f" ] && { echo "---- tail $f" >&2; tail -n 40 "$f" >&2; }; done
  exit 1
}
stop_pid() { # pid: TERM, wait up to 10 s, then KILL
  [ -n "$1" ] && kill -0 "$1" 2>/dev/null || return 0
  kill "$1" 2>/dev/null || true
  for _ in $(seq 50); do kill -0 "$1" 2>/dev/null || return 0; sleep 0.2; done
  kill -9 "$1" 2>/dev/null || true
}
cleanup() {
  stop_pid "$CMD_PID"
  stop_pid "$PHOTO_PID"
  stop_pid "$PARSE_PID"
  [ -f "$PGDATA/postmaster.pid" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null 2>&1 || true
}
wait_for() { # what pid check-command...: bounded wait (60 s)
  local what=$1 pid=$2; shift 2
  for _ in $(seq 120); do
    "$@" && return 0
    [ -z "$pid" ] || kill -0 "$pid" 2>/dev/null || fail "$what exited during start-up"
    sleep 0.5
  done
  fail "$what not up after 60 s"
}
http_ok() { node -e 'fetch(process.argv[1]).then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))' "$1"; }

trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

# A run killed hard may have left its PostgreSQL behind: stop it, then start afresh.
mkdir -p "$LOGS"
[ -f "$PGDATA/postmaster.pid" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m immediate -w stop >/dev/null 2>&1 || true
rm -rf "$PGDATA" "$LOGS/parse" "$LOGS"/*.log
for p in $PG_PORT $PARSE_PORT $PHOTO_PORT; do port_open "$p" && fail "port $p is already in use"; done

# a. PostgreSQL, as an unprivileged user, data under /tmp, TCP on 127.0.0.1 only.
mkdir -p "$PGDATA" && touch "$LOGS/postgres.log"
[ "$(id -u)" = 0 ] && chown postgres: "$PGDATA" "$LOGS/postgres.log"
as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust --auth-host=scram-sha-256 >"$LOGS/initdb.log" 2>&1 \
  || fail "initdb failed"
as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$LOGS/postgres.log" -w -t 60 \
  -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $PGDATA" start >/dev/null || fail "PostgreSQL did not start"
as_pg "$PGBIN/psql" -q -h "$PGDATA" -p $PG_PORT -U postgres -d postgres -v ON_ERROR_STOP=1 \
  -c "CREATE ROLE parse LOGIN PASSWORD 'parse'" -c "CREATE DATABASE parse OWNER parse" >>"$LOGS/initdb.log" 2>&1 \
  || fail "could not create database parse"

# b. parse-server.
[ -d stubs/node_modules/parse-server ] || npm ci --prefix stubs --no-audit --no-fund >"$LOGS/npm-ci.log" 2>&1 \
  || fail "npm ci --prefix stubs failed"
PARSE_PORT=$PARSE_PORT PARSE_WORK_DIR="$LOGS/parse" \
  PARSE_DATABASE_URI="postgres://parse:parse@127.0.0.1:$PG_PORT/parse" \
  node stubs/parse-server.js >"$LOGS/parse-server.log" 2>&1 &
PARSE_PID=$!
wait_for parse-server "$PARSE_PID" http_ok "http://127.0.0.1:$PARSE_PORT/parse/health"

# c. The photo API stand-in.
java stubs/PhotoApiServer.java $PHOTO_PORT >"$LOGS/photo-api.log" 2>&1 &
PHOTO_PID=$!
wait_for "photo API stand-in" "$PHOTO_PID" port_open $PHOTO_PORT

echo "with-services: up (PostgreSQL :$PG_PORT, parse-server http://127.0.0.1:$PARSE_PORT/parse/${PHOTO_PID:+, photo API :$PHOTO_PORT}); logs in $LOGS" >&2
# CMD runs in the background so that a TERM/INT reaches the trap (and CMD) at once.
"$@" <&0 &
CMD_PID=$!
set +e
wait "$CMD_PID"
status=$?
set -e
exit $status
