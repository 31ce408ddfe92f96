#!/usr/bin/env bash
# Installs what is missing, builds, and runs all the tests inside the namespace of stubs/netns.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
bin/db.sh
# The tests' own database (002_f27f/src/test/resources/config), made anew with what bootstrap.sql makes.
mysql -e "DROP DATABASE IF EXISTS f27f_test"
sed 's/f27f\([.;]\)/f27f_test\1/' 002_f27f/src/main/resources/db/bootstrap.sql | mysql
# The namespace can't reach the registry: fetch everything first, outside it.
mvn -B -q -DskipTests install
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit-platform:2.22.2
stubs/netns.sh mvn -B -o verify
