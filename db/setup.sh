#!/usr/bin/env bash
# Installs and starts MariaDB (standing in for MySQL) on localhost:3306, gives root the
# password of the servlet's JDBC URL and loads the schema. Run as root; safe to run again.
set -eu
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('DB_PASSWORD')"
mariadb < schema.sql
