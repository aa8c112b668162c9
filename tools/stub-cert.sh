#!/bin/sh
# Makes the stand-in server's self-signed TLS key (stub-tls.p12) and a trust store holding its certificate
# (stub-trust.p12) in $1, once. The certificate names both hosts that the app calls: localhost and the image service.
set -e
t="$1"
[ -f "$t/stub-trust.p12" ] && exit 0
mkdir -p "$t"; rm -f "$t/stub-tls.p12" "$t/stub.crt"
keytool -genkeypair -noprompt -keystore "$t/stub-tls.p12" -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,dns:api.openai.com
keytool -exportcert -keystore "$t/stub-tls.p12" -storepass changeit -alias stub -file "$t/stub.crt"
keytool -importcert -noprompt -keystore "$t/stub-trust.p12" -storetype PKCS12 -storepass changeit -alias stub -file "$t/stub.crt"
