#!/bin/sh
# Makes the stub server's self-signed certificate (a stand-in, not a real CA's) with keytool:
#   make-keystore.sh [dir] [storepass]  ->  dir/server.p12 (key, for the server) and
#   dir/truststore.p12 (certificate only, for -Djavax.net.ssl.trustStore of the JVMs that run the app).
# Defaults: dir target/stub-server, storepass changeit. An existing server.p12 is kept.
set -e
dir=${1:-target/stub-server}
pass=${2:-changeit}
mkdir -p "$dir"
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=service.example, O=Stub server stand-in" \
  -ext "SAN=dns:service.example,dns:nomads.ncep.noaa.gov" \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias stub-server -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.crt"
keytool -importcert -noprompt -alias stub-server -file "$dir/server.crt" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
