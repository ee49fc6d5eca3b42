#!/usr/bin/env bash
# The start: builds, then runs the app under Robolectric with its stand-ins (stubs/com/mellarel/stubs/Start.kt) and
# plays the page and the phone: type a JSON line for GallagherNative.__postMessage, or a !command (README lists them).
# ./start.sh wrong-hash  starts with a web app host that serves a file whose hash does not match.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout -Dstart.args="$*" \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" org.junit.runner.JUnitCore com.mellarel.stubs.Start
