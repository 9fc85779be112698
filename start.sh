#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, with the ads server stand-in (stubs/ads-server,
# served by python3's http.server) running on this machine.
set -euo pipefail
cd "$(dirname "$0")"
python3 -m http.server 8099 --bind localhost --directory stubs/ads-server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -q test-compile exec:exec@start
