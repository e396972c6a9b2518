#!/bin/bash
# Builds and runs the tests: dependencies are resolved first, then Maven runs offline inside a
# network namespace that holds only lo (multicast on, 224.0.0.0/4 routed to it), so that discovery
# and every stand-in stay on this machine. Extra arguments go to the offline Maven run.
set -e
cd "$(dirname "$0")"
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n bash -c 'ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && mvn -o -B test "$@"' netns "$@"
