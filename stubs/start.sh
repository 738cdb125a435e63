#!/usr/bin/env bash
# Start command: builds the program, starts the stand-ins not yet running (the store, stubs.StoreServer
# on HTTPS 127.0.0.1:443; S3 and FTP through stubs/servers.sh) and runs PhotoKiosk against them with the
# run settings of the README ("Stand-ins") and stubs/bin first on PATH. The stand-ins keep running with
# their state, so a suspended order resumes at the next start; `stubs/start.sh stop` stops them.
# Needs a display of 1024 px or wider; without DISPLAY it runs under xvfb-run. Run as root (port 443).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "${1:-}" = stop ]; then
  stubs/servers.sh stop
  [ -f stubs/run/store.pid ] && kill "$(cat stubs/run/store.pid)" 2>/dev/null; rm -f stubs/run/store.pid
  exit 0
fi
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1366x768x24" "$0" "$@"
fi
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)}
mvn -q -B -DbuildDir=target test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/test-classes:target/classes:$(cat target/classpath.txt)
mkdir -p stubs/run
if ! curl -sk -o /dev/null https://127.0.0.1/; then
  nohup "$JAVA_HOME/bin/java" -cp "$CP" stubs.StoreServer >> stubs/run/store.log 2>&1 </dev/null &
  echo $! > stubs/run/store.pid
  for _ in $(seq 60); do
    curl -sk -o /dev/null https://127.0.0.1/ && break
    sleep 1
  done
fi
stubs/servers.sh start
PATH="$PWD/stubs/bin:$PATH" "$JAVA_HOME/bin/java" -Djdk.net.hosts.file="$PWD/stubs/hosts" \
  -Djavax.net.ssl.trustStore="$PWD/stubs/run/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Dphotokiosk.ip=127.0.0.1 -Daws.endpointUrl=http://127.0.0.1:8081 \
  -Daws.requestChecksumCalculation=WHEN_REQUIRED \
  -Dphotokiosk.urldbf="jdbc:h2:mem:envelopes;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/envelopes.sql'" -cp "$CP" br.com.norlavik.mainApps.PhotoKiosk "$@"
