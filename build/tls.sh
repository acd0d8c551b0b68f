#!/usr/bin/env bash
# Makes the self-signed certificate of the https stub servers, and a trust store holding it for the test JVM.
set -euo pipefail
out=$1/tls
rm -rf "$out"
mkdir -p "$out"
keytool -genkeypair -keystore "$out/server.jks" -storepass changeit -keypass changeit -alias stubs \
	-keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
	-ext SAN=dns:maps.googleapis.com,dns:www.reports.example 2>/dev/null
keytool -exportcert -keystore "$out/server.jks" -storepass changeit -alias stubs -file "$out/stubs.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$out/truststore.jks" -storepass changeit -alias stubs -file "$out/stubs.crt" 2>/dev/null
