#!/usr/bin/env bash
# Makes, once, the key and certificate the backend stand-in serves for the host names the app's code
# uses, and a trust store holding that certificate, which the test and start JVMs are given.
# Usage: tools/stub-tls.sh <dir>   (run by Maven before the tests)
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
names=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$(dirname "$0")/../stubs/hosts")
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend stand-in" \
  -ext "SAN=${names%,}" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/stub.cer"
keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit
