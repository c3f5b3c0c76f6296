#!/usr/bin/env bash
# Starts a MariaDB on 127.0.0.1:3306 (if none answers there) with the tests' database and user:
# database pos_test, user pos / pos_test_pw (the pom's test.db.* properties). The tests load
# db/schema.sql into it themselves.
set -euo pipefail
if ! mariadb-admin --protocol=socket ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  (mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadbd.log 2>&1 &)
  for _ in $(seq 1 60); do mariadb-admin --protocol=socket ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb --protocol=socket -e "CREATE DATABASE IF NOT EXISTS pos_test CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS 'pos'@'127.0.0.1' IDENTIFIED BY 'pos_test_pw';
  CREATE USER IF NOT EXISTS 'pos'@'localhost' IDENTIFIED BY 'pos_test_pw';
  GRANT ALL ON *.* TO 'pos'@'127.0.0.1'; GRANT ALL ON *.* TO 'pos'@'localhost'; FLUSH PRIVILEGES;"
