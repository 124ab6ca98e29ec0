#!/bin/bash
# Stops the stand-in servers started by stubs/start-servers.sh (back office, web server, prosody) by their PIDs.
RUN=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/run

for name in backoffice webserver prosody; do
    pidfile=$RUN/$name.pid
    [ -f "$pidfile" ] || continue
    pid=$(cat "$pidfile")
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 1 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.2
        done
        kill -9 "$pid" 2>/dev/null && echo "$name ($pid) killed"
    fi
    rm -f "$pidfile"
done
exit 0
