#!/usr/bin/env bash
# Builds the library, starts the stand-in on stubs/tenant.json, runs the example against it with the
# tests' JVM settings (its log in target/example.log), and stops the stand-in. Arguments: tenant id, client id, client secret,
# SharePoint user name and password.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -cp "$classpath" standin.StandIn stubs/tenant.json > target/stand-in.log 2>&1 &
stand_in=$!
trap 'kill $stand_in' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
     -cp "$classpath" com.company.product.libs.office365.services.graph.example.Example "$@" 2> target/example.log
