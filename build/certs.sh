#!/usr/bin/env bash
# Makes the certificate and host names the stand-in servers (stubs/server) need:
# target/stub.jks  self-signed key for www.push-server.example (password changeit): the push
#                  server's keystore, and the trust store of the JVM running the app
#                  (-Djavax.net.ssl.trustStore=target/stub.jks);
# target/hosts     the servers' names on 127.0.0.1 (-Djdk.net.hosts.file=target/hosts).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
if [ ! -f target/stub.jks ]; then
  keytool -genkeypair -keystore target/stub.jks -storetype JKS -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=www.push-server.example" -ext "SAN=dns:www.push-server.example" >/dev/null 2>&1
fi
echo "127.0.0.1 localhost www.quakefeed.example www.push-server.example" > target/hosts
