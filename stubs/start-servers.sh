#!/bin/bash
# Starts the stand-in servers: prosody (the XMPP server), standin.WebServer (web/API server and SMS gateway,
# 127.0.0.1:18080) and standin.BackOffice (the restaurant back office, control on 127.0.0.1:18090).
# Runtime files go to stubs/run/. Running it again starts only what is not running. Stop: stubs/stop-servers.sh.
set -e
STUBS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
RUN=$STUBS/run
CFG=$RUN/prosody.cfg.lua
HOSTS="messaging.example xmpp.example shop.example"
# prosody accounts: the app's sign-up account and the back office's accounts (all with BO_PASS)
NEWUSER_PASS=PLACEHOLDER_PASSWORD
BO_PASS=backoffice
BO_USERS="pedidos@messaging.example usuario@messaging.example administrador@messaging.example
  user_log@messaging.example chat@messaging.example administrador@xmpp.example usuario@xmpp.example
  chat@xmpp.example admin@shop.example"
CP="$STUBS/server/target/standin.jar:$STUBS/server/target/lib/*"

running() {
    [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null
}

# wait_port <port> <name>: until <name> (pid in run/<name>.pid once written) answers on <port>
wait_port() {
    for _ in $(seq 1 120); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then
            return 0
        fi
        if [ -f "$RUN/$2.pid" ] && ! running "$RUN/$2.pid"; then
            break
        fi
        sleep 0.5
    done
    echo "$2 is not answering on 127.0.0.1:$1; see $RUN/$2.log" >&2
    exit 1
}

mkdir -p "$RUN/certs" "$RUN/prosody-data" "$RUN/sms"

if ! running "$RUN/webserver.pid" || ! running "$RUN/backoffice.pid"; then
    mvn -q -B -f "$STUBS/server/pom.xml" package
fi

for host in $HOSTS; do
    if [ ! -f "$RUN/certs/$host.crt" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$host" -addext "subjectAltName=DNS:$host" \
            -keyout "$RUN/certs/$host.key" -out "$RUN/certs/$host.crt" 2>/dev/null
        rm -f "$RUN/truststore.jks"
    fi
done
if [ ! -f "$RUN/truststore.jks" ]; then
    for host in $HOSTS; do
        keytool -importcert -noprompt -alias "$host" -file "$RUN/certs/$host.crt" \
            -keystore "$RUN/truststore.jks" -storepass changeit >/dev/null 2>&1
    done
fi

sed "s#@RUN@#$RUN#g" "$STUBS/prosody/prosody.cfg.lua" > "$CFG"

if ! running "$RUN/prosody.pid"; then
    rm -f "$RUN/prosody.pid"
    prosodyctl --config "$CFG" register nuevousuario messaging.example "$NEWUSER_PASS"
    for jid in $BO_USERS; do
        prosodyctl --config "$CFG" register "${jid%@*}" "${jid#*@}" "$BO_PASS"
    done
    setsid prosody --config "$CFG" -F >>"$RUN/prosody.out" 2>&1 </dev/null &
fi
wait_port 5222 prosody

if ! running "$RUN/webserver.pid"; then
    setsid java -Dstubs.dir="$STUBS" -Dprosody.config="$CFG" -cp "$CP" standin.WebServer 18080 \
        >>"$RUN/webserver.log" 2>&1 </dev/null &
    echo $! >"$RUN/webserver.pid"
fi
wait_port 18080 webserver

if ! running "$RUN/backoffice.pid"; then
    setsid java --add-exports java.base/sun.security.util=ALL-UNNAMED \
        -Djavax.net.ssl.trustStore="$RUN/truststore.jks" -Djavax.net.ssl.trustStorePassword=changeit \
        -cp "$CP" standin.BackOffice "$RUN" "$BO_PASS" >>"$RUN/backoffice.log" 2>&1 </dev/null &
    echo $! >"$RUN/backoffice.pid"
fi
wait_port 18090 backoffice

echo "servers up: prosody 127.0.0.1:5222, web 127.0.0.1:18080, back office control 127.0.0.1:18090 (logs in $RUN)"
