#!/usr/bin/env bash
# Starts f27f-gateway on port 8080 inside the namespace of stubs/netns.sh, with MariaDB up and the
# stand-in of stubs/ProviderStandIn.java on port 9090 (its log: /tmp/f27f-standin.log), which ends
# when the service ends.
set -euo pipefail
cd "$(dirname "$0")/.."
bin/db.sh
mvn -B -q -DskipTests install
stubs/netns.sh java stubs/ProviderStandIn.java 9090 stubs/data stubs/stubs.properties >/tmp/f27f-standin.log 2>&1 &
standin=$!
trap 'kill "$standin"' EXIT
stubs/netns.sh java -jar 002_f27f/target/f27f-gateway-1.0.0.jar \
    --spring.config.additional-location=file:stubs/stubs.properties "$@"
