#!/bin/bash
# Stand-in for the company's database server: installs Debian's mariadb-server when missing,
# starts it without systemd (listening on 127.0.0.1:3306), creates the user sysgest (password
# sysgest) and loads prigest.sql, the ERP database PRIGEST with demo rows, anew.
set -e
cd "$(dirname "$0")"
[ -x /usr/sbin/mariadbd ] || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server; }
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    /usr/sbin/mariadbd --user=mysql --bind-address=127.0.0.1 >/tmp/mariadbd.log 2>&1 &
    for i in $(seq 100); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 0.2; done
fi
mariadb < prigest.sql
for host in localhost 127.0.0.1; do
    mariadb -e "CREATE USER IF NOT EXISTS 'sysgest'@'$host' IDENTIFIED BY 'sysgest'; GRANT ALL ON PRIGEST.* TO 'sysgest'@'$host';"
done
