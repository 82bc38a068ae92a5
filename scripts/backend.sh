#!/usr/bin/env bash
# Runs the backend stand-in (stubs/backend/Backend.java with stubs/backend/data.json) on
# 127.0.0.1:443 for the app's four backend names.
#   setup   make target/backend/: keystore.p12 (self-signed certificate for the four names),
#           backend.crt (that certificate, PEM), truststore.jks (password changeit) and hosts
#           (the four names -> 127.0.0.1, for -Djdk.net.hosts.file). Idempotent.
#   start   setup, then start the server in the background (pid in target/backend/pid, log in
#           target/backend/server.log) and wait until it answers.
#   stop    stop the server started by start.
#   status  say whether it runs.
# JVM flags for the app or tests:
#   -Djdk.net.hosts.file=target/backend/hosts -Djavax.net.ssl.trustStore=target/backend/truststore.jks
#   -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")/.."

DIR=target/backend
PASS=changeit
NAMES="scanner-api.example scanner-backend.example profile-backend.example service.example"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"

setup() {
    mkdir -p "$DIR"
    if [ ! -s "$DIR/keystore.p12" ]; then
        rm -f "$DIR/backend.crt" "$DIR/truststore.jks"
        "$KEYTOOL" -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=scanner-api.example, O=Backend stand-in" \
            -ext SAN=dns:scanner-api.example,dns:scanner-backend.example,dns:profile-backend.example,dns:service.example \
            -storetype PKCS12 -keystore "$DIR/keystore.p12" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
    fi
    if [ ! -s "$DIR/backend.crt" ]; then
        rm -f "$DIR/truststore.jks"
        "$KEYTOOL" -exportcert -rfc -alias backend -keystore "$DIR/keystore.p12" -storepass "$PASS" \
            -file "$DIR/backend.crt" >/dev/null 2>&1
    fi
    if [ ! -s "$DIR/truststore.jks" ]; then
        "$KEYTOOL" -importcert -noprompt -alias backend -file "$DIR/backend.crt" -storetype JKS \
            -keystore "$DIR/truststore.jks" -storepass "$PASS" >/dev/null 2>&1
    fi
    local tmp="$DIR/hosts.tmp.$$"
    for n in $NAMES; do echo "127.0.0.1 $n"; done > "$tmp"
    mv -f "$tmp" "$DIR/hosts"
}

running() {
    [ -s "$DIR/pid" ] && kill -0 "$(cat "$DIR/pid")" 2>/dev/null
}

answers() {
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null
}

start() {
    setup
    if running; then echo "backend stand-in already running (pid $(cat "$DIR/pid"))"; return 0; fi
    nohup "$JAVA" stubs/backend/Backend.java stubs/backend/data.json "$DIR/keystore.p12" "$PASS" \
        > "$DIR/server.log" 2>&1 < /dev/null &
    echo $! > "$DIR/pid"
    for _ in $(seq 1 120); do
        if ! running; then
            echo "backend stand-in failed to start; log:" >&2; cat "$DIR/server.log" >&2
            rm -f "$DIR/pid"; return 1
        fi
        if grep -q "listening" "$DIR/server.log" && answers; then
            echo "backend stand-in running (pid $(cat "$DIR/pid")) on https://127.0.0.1:443"; return 0
        fi
        sleep 0.5
    done
    echo "backend stand-in did not answer in 60 s; log: $DIR/server.log" >&2
    return 1
}

stop() {
    if running; then
        local pid; pid="$(cat "$DIR/pid")"
        kill "$pid"
        for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        echo "backend stand-in stopped (pid $pid)"
    else
        echo "backend stand-in not running"
    fi
    rm -f "$DIR/pid"
}

case "${1:-}" in
    setup) setup ;;
    start) start ;;
    stop) stop ;;
    status) if running; then echo "running (pid $(cat "$DIR/pid"))"; else echo "not running"; exit 1; fi ;;
    *) echo "usage: $0 setup|start|stop|status" >&2; exit 2 ;;
esac
