#!/usr/bin/env bash
# Starts the customer app (default) or the provider app ("./start.sh provider") under Robolectric
# and plays the Dart side from standard input; the steps are listed in start/com/sytatec/booking/Start.java.
set -euo pipefail
cd "$(dirname "$0")"
app=${1:-customer}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/config/$app:target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.sytatec.booking.Start
