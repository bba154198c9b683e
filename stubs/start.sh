#!/usr/bin/env bash
# Starts the app here: the stand-in server (stubs/) on 127.0.0.1:8765, then the Robolectric
# launcher (stubs/launcher), which opens MainActivity, prints the screen's texts and writes
# target/screenshot.png. Extra arguments go to Maven, e.g. -Dlaunch.processText="good morning"
# or -Dlaunch.steps="type input hello; click btn_translate; wait 2000".
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.outputFile=target/server.cp -Dmdep.includeArtifactIds=gson
java -cp "target/classes:$(cat target/server.cp)" com.zallenix.standin.StandInServer 8765 > target/standin.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.2; done
mvn -B -ntp -q surefire:test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "$@"
