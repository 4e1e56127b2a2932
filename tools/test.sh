#!/usr/bin/env bash
# Builds the app and runs its tests: the build, the plugins and every dependency are fetched
# first, then the tests run offline in a network namespace with only loopback up, since the hub
# and PC discovery send UDP broadcasts. Needs root (unshare) and Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests
unshare -n bash -c 'ip link set lo up; ip route add broadcast 255.255.255.255 dev lo; mvn -B -o test'
