#!/usr/bin/env bash
# Builds and runs the tests (or, with -Dtest=StartExample, the start example) inside a
# loopback-only network namespace, so multicast and test traffic stay on this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
unshare -n sh -c 'ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && mvn -o -B test "$@"' sh "$@"
