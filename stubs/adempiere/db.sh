#!/usr/bin/env bash
# Stand-in for ADempiere's database server: installs PostgreSQL from Debian's packages if missing, starts it
# as the postgres user on port 54394 and recreates the database adempiere from the stand-in dictionary
# (standin.sql), the project's own SQL (src/main/sql) and the demo data (demo.sql).
set -e
cd "$(dirname "$0")"
PORT=54394 DATA=/var/tmp/ek-adempiere-pg
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || { apt-get update -q && apt-get install -yq postgresql; }
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
if ! "$BIN/pg_isready" -q -h localhost -p $PORT; then
	[ -f $DATA/PG_VERSION ] || { install -d -o postgres $DATA; su postgres -c "$BIN/initdb -A trust -D $DATA" >/dev/null; }
	su postgres -c "$BIN/pg_ctl -w -D $DATA -l $DATA/log -o '-p $PORT -k /tmp' start"
fi
psql() { "$BIN/psql" -q -X -v ON_ERROR_STOP=1 -h localhost -p $PORT "$@"; }
psql -U postgres -c 'DROP DATABASE IF EXISTS adempiere' -c 'DROP ROLE IF EXISTS adempiere' \
	-c "CREATE ROLE adempiere LOGIN PASSWORD 'adempiere'" -c 'CREATE DATABASE adempiere OWNER adempiere'
cat standin.sql ../../src/main/sql/*.sql demo.sql | psql -U adempiere -d adempiere -o /dev/null
