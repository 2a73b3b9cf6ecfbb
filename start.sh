#!/usr/bin/env bash
# Starts the stand-ins from stubs/, then the app under Robolectric (src/start/java/.../Start.java).
# Usage: ./start.sh [ROOM NAME LINE [SECONDS]]; lines typed here go to every room as "global".
cd "$(dirname "$0")"
[ -d stubs/node_modules ] || (cd stubs && npm ci --silent)
node stubs/server.js <&0 &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Droom="$1" -Dname="$2" -Dline="$3" -Dseconds="${4:-10}"
