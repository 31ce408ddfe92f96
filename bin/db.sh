#!/usr/bin/env bash
# Installs MariaDB where missing, starts it inside the namespace of stubs/netns.sh and bootstraps
# database f27f.
set -euo pipefail
cd "$(dirname "$0")/.."
up() { stubs/netns.sh bash -c 'exec 3<>/dev/tcp/127.0.0.1/3306' 2>/dev/null; }
if ! command -v mysqld_safe >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! up; then
    # A server started outside the namespace would hold the socket: stop it first.
    mysqladmin shutdown 2>/dev/null || true
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    stubs/netns.sh setsid mysqld_safe >/tmp/f27f-mariadb.log 2>&1 </dev/null &
    for _ in $(seq 60); do up && break; sleep 1; done
fi
mysql < 002_f27f/src/main/resources/db/bootstrap.sql
