-- Stand-in for the app's XMPP server: Debian's prosody serving the three domains the app names.
-- stubs/start-servers.sh writes it to stubs/run/prosody.cfg.lua with @RUN@ replaced by the absolute stubs/run path.

run_as_root = true
data_path = "@RUN@/prosody-data"
pidfile = "@RUN@/prosody.pid"
log = {
    info = "@RUN@/prosody.log";
    error = "@RUN@/prosody.err";
}

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_disabled = { "s2s" }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "offline"; "posix" }
authentication = "internal_hashed"
c2s_require_encryption = true

VirtualHost "messaging.example"
    ssl = { certificate = "@RUN@/certs/messaging.example.crt"; key = "@RUN@/certs/messaging.example.key" }

VirtualHost "xmpp.example"
    ssl = { certificate = "@RUN@/certs/xmpp.example.crt"; key = "@RUN@/certs/xmpp.example.key" }

VirtualHost "shop.example"
    ssl = { certificate = "@RUN@/certs/shop.example.crt"; key = "@RUN@/certs/shop.example.key" }
