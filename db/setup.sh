#!/usr/bin/env bash
# Run as root on Debian: installs MariaDB and PostgreSQL where missing, starts both, and creates on
# each the database and user that conf.txt names, with the tables of schema.sql. Safe to run again.
set -eu
cd "$(dirname "$0")/.."
conf() { grep "^$1:" conf.txt | cut -f2; }
name=$(conf baza) user=$(conf uzytkownik) pass=$(conf haslo)

missing=""
for p in mariadb-server postgresql; do dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"; done
if [ -n "$missing" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi
service mariadb start
service postgresql start

mariadb -e "create database if not exists $name;
    create user if not exists '$user'@'localhost' identified by '$pass';
    grant all on $name.* to '$user'@'localhost';"
mariadb "$name" < db/schema.sql

pg() { runuser -u postgres -- psql -qtA "$@"; }
[ "$(pg -c "select 1 from pg_roles where rolname='$user'")" = 1 ] ||
    pg -c "create role $user login password '$pass'"
[ "$(pg -c "select 1 from pg_database where datname='$name'")" = 1 ] ||
    pg -c "create database $name owner $user"
PGPASSWORD=$pass psql -q -h localhost -U "$user" -d "$name" -v ON_ERROR_STOP=1 -c 'set client_min_messages=warning' -f db/schema.sql
