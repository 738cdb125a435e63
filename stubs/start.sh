#!/usr/bin/env bash
# Start command: builds the program, starts the store stand-in (stubs.StoreServer, HTTPS on
# 127.0.0.1:443) and runs PhotoKiosk against it with the run settings of shared/DESIGN.md
# section 2; the stand-in stops when the program ends. Needs a display of 1024 px or wider;
# without DISPLAY it runs under xvfb-run. Run as root (port 443) from anywhere: stubs/start.sh
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1366x768x24" "$0" "$@"
fi
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)}
mvn -q -B -DbuildDir=target test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/test-classes:target/classes:$(cat target/classpath.txt)
mkdir -p stubs/run
"$JAVA_HOME/bin/java" -cp "$CP" stubs.StoreServer >> stubs/run/store.log 2>&1 &
STORE=$!
trap 'kill $STORE 2>/dev/null || true' EXIT
for _ in $(seq 60); do
  curl -sk -o /dev/null https://127.0.0.1/ && break
  sleep 1
done
PATH="$PWD/stubs/bin:$PATH" "$JAVA_HOME/bin/java" -Djdk.net.hosts.file="$PWD/stubs/hosts" \
  -Djavax.net.ssl.trustStore="$PWD/stubs/run/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Dphotokiosk.ip=127.0.0.1 -cp "$CP" br.com.norlavik.mainApps.PhotoKiosk "$@"
