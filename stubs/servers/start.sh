#!/bin/bash
# Starts the local stand-ins for the app's three servers on 127.0.0.1 (README, "Local servers"):
# the Sarphat API, the gtx translation endpoint and Edge's speech service. Recordings, logs and
# pids go to target/servers/; `kill $(cat target/servers/*.pid)` stops them. Prints the settings
# (JVM system properties) that point the app at them.
set -euo pipefail
cd "$(dirname "$0")/../.."
HOST=127.0.0.1
OUT=target/servers
mkdir -p "$OUT"
start() {
  python3 "stubs/servers/$1.py" --host "$HOST" --port "$2" "${@:3}" > "$OUT/$1.log" 2>&1 &
  echo $! > "$OUT/$1.pid"
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/$HOST/$2") 2>/dev/null && return; sleep 0.1; done
  echo "$1 did not start, see $OUT/$1.log" >&2; exit 1
}
start sarphat_api "${API_PORT:-8765}" --out "$OUT"
start gtx_translate "${GTX_PORT:-8766}"
start edge_speech "${EDGE_PORT:-8767}"
echo "-Dsarphat.api.url=http://$HOST:${API_PORT:-8765} -Dgtx.url=http://$HOST:${GTX_PORT:-8766} -Dedge.speech.url=ws://$HOST:${EDGE_PORT:-8767}"
