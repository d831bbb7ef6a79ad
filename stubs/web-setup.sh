#!/bin/sh
# Stand-in set-up: a self-signed certificate, trust store and hosts file that send the plug-ins' outside addresses to the web stand-in.
#
# Usage: web-setup.sh <folder> [password]
# Writes into <folder>: web-keystore.p12 (for WebMain --keystore), web.crt, web-truststore.p12 and
# hosts (every host below, localhost and this machine's name on 127.0.0.1), then prints the JVM
# options that make a server or proxy reach the stand-in instead of the real services.
set -e
dir="${1:?usage: web-setup.sh <folder> [password]}"
pw="${2:-changeit}"
hosts="api.mojang.com sessionserver.mojang.com api.pwnedpasswords.com api.modrinth.com modrinth.com proxycheck.io ip-api.com discord.com quickchart.io"

mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
rm -f "$dir/web-keystore.p12" "$dir/web-truststore.p12" "$dir/web.crt"

san="dns:localhost,ip:127.0.0.1"
for h in $hosts; do san="$san,dns:$h"; done

keytool -genkeypair -noprompt -alias web -keyalg RSA -keysize 2048 -validity 30 \
  -dname "CN=web stand-in" -ext "SAN=$san" \
  -keystore "$dir/web-keystore.p12" -storetype PKCS12 -storepass "$pw" -keypass "$pw"
keytool -exportcert -rfc -alias web -keystore "$dir/web-keystore.p12" -storepass "$pw" \
  -file "$dir/web.crt"
keytool -importcert -noprompt -alias web -file "$dir/web.crt" \
  -keystore "$dir/web-truststore.p12" -storetype PKCS12 -storepass "$pw"

{
  echo "127.0.0.1 localhost $(uname -n)"
  echo "127.0.0.1 $hosts"
} > "$dir/hosts"

echo "-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/web-truststore.p12 -Djavax.net.ssl.trustStorePassword=$pw"
