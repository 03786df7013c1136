#!/usr/bin/env bash
# Starts the app under Robolectric and opens the console that plays the Dart side (README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -Djava.library.path=target/native ${CUPID_JAVA_OPTS:-} \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.talrivan.cupid.console.CupidConsole
