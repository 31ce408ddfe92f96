#!/usr/bin/env bash
# Installs what is missing, builds, and runs all the tests inside the namespace of stubs/netns.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
bin/db.sh
# The namespace can't reach the registry: fetch everything first, outside it.
mvn -B -q -DskipTests install
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit-platform:2.22.2
stubs/netns.sh mvn -B -o verify
