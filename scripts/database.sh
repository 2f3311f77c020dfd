#!/usr/bin/env bash
# Installs MariaDB (spoken to as MySQL) if it is missing, starts it on localhost:3306 and makes
# the user the units' mediatrix.properties name (mediatrix / mediatrix, all rights, to create databases).
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q mariadb-server >/dev/null 2>&1 || { apt-get update -q >/dev/null && apt-get install -y -q mariadb-server >/dev/null; }
fi
if ! mysqladmin --protocol=socket ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do mysqladmin --protocol=socket ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql --protocol=socket -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'mediatrix'@'localhost' IDENTIFIED BY 'mediatrix';
CREATE USER IF NOT EXISTS 'mediatrix'@'127.0.0.1' IDENTIFIED BY 'mediatrix';
GRANT ALL PRIVILEGES ON *.* TO 'mediatrix'@'localhost' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO 'mediatrix'@'127.0.0.1' WITH GRANT OPTION;
CREATE DATABASE IF NOT EXISTS mediatrix CHARACTER SET utf8mb4;
SQL
echo "MariaDB runs on 127.0.0.1:3306 (user mediatrix, password mediatrix)"
