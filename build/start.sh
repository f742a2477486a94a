#!/bin/bash
# The start (README): the local stand-in servers, then the app in Robolectric opened as a launcher
# opens it (src/test/java/com/nordaria/reader/LauncherRun.kt), which prints the texts the screen
# shows and writes its picture to target/start.png. The servers are stopped at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
settings=$(bash stubs/servers/start.sh)
trap 'kill $(cat target/servers/*.pid) 2>/dev/null || true' EXIT
mvn -B -q test -Dtest=LauncherRun -Dsurefire.failIfNoSpecifiedTests=false $settings
