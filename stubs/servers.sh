#!/usr/bin/env bash
# Starts or stops the stand-ins of the order's upload: s3proxy for Amazon S3
# on 127.0.0.1:8081 (stubs/s3proxy.properties, bucket serviceorderm2 under stubs/run/s3) and pyftpdlib for
# the store's FTP server on 127.0.0.1:2121 (stubs/ftp.py, home stubs/run/ftp).
# Usage, from anywhere: stubs/servers.sh start|stop. "start" returns once both answer; one already
# answering is left as it is, one started anew starts empty (as the store stand-in does).
# Logs: stubs/run/s3proxy.log, stubs/run/ftp.log.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=stubs/run
JAR=$RUN/s3proxy-2.4.1-jar-with-dependencies.jar
JAVA=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)}/bin/java
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
case "${1:-}" in
start)
  if ! answers 8081; then
    rm -rf $RUN/s3 && mkdir -p $RUN/s3/serviceorderm2
    [ -f $JAR ] || mvn -q dependency:copy -Dartifact=org.gaul:s3proxy:2.4.1:jar:jar-with-dependencies -DoutputDirectory=$RUN
    nohup "$JAVA" -jar $JAR --properties stubs/s3proxy.properties >>$RUN/s3proxy.log 2>&1 </dev/null &
    echo $! >$RUN/s3proxy.pid
  fi
  if ! answers 2121; then
    rm -rf $RUN/ftp && mkdir -p $RUN/ftp
    nohup /usr/bin/python3 stubs/ftp.py >>$RUN/ftp.log 2>&1 </dev/null &
    echo $! >$RUN/ftp.pid
  fi
  for _ in $(seq 120); do
    answers 8081 && answers 2121 && exit 0
    sleep 0.5
  done
  echo "stand-ins not answering: see $RUN/s3proxy.log and $RUN/ftp.log" >&2
  exit 1 ;;
stop)
  for p in s3proxy ftp; do
    if [ -f $RUN/$p.pid ]; then kill "$(cat $RUN/$p.pid)" 2>/dev/null || true; rm -f $RUN/$p.pid; fi
  done ;;
*)
  echo "usage: $0 start|stop" >&2
  exit 2 ;;
esac
