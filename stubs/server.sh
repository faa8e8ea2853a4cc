#!/usr/bin/env bash
# Stand-in for the two servers the app talks to, which can't be had here: the catalog server
# (https://catalog.example/apps.json and the apps' icons) and the update server
# (https://updates.example/download/version.json and vyrm-adapter.apk). `openssl s_server -WWW`
# serves the files of one folder over HTTPS on 127.0.0.1:443 (root is needed for that port), with
# a certificate made now for both names. The app's URLs stay as they are: the command given runs
# with STUB_ARGS, the JVM settings that map both names to 127.0.0.1 and trust that certificate
# (pom.xml hands them to the test JVM), stubs.www naming the folder served.
#   usage: bash stubs/server.sh COMMAND...   (the stand-in stops when COMMAND ends)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
server=
trap '[ -n "$server" ] && kill "$server" 2>/dev/null; rm -rf "$work"' EXIT

cp -r "$here/www" "$work/www"
mkdir -p "$work/www/download"

openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=catalog.example" \
  -addext "subjectAltName=DNS:catalog.example,DNS:updates.example" \
  -keyout "$work/key.pem" -out "$work/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stubs -file "$work/cert.pem" -keystore "$work/trust.p12" \
  -storetype PKCS12 -storepass stubpass >/dev/null 2>&1
printf '127.0.0.1 catalog.example\n127.0.0.1 updates.example\n' > "$work/hosts"

# The published update: a real APK, unsigned, and a version.json that gives its size and sha256.
apk="$work/www/download/vyrm-adapter.apk"
aapt package -f -M "$here/update/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
printf '{"versionCode":2,"versionName":"1.0.2","sha256":"%s","size":%s}\n' \
  "$(sha256sum "$apk" | cut -d' ' -f1)" "$(stat -c %s "$apk")" > "$work/www/download/version.json"

(cd "$work/www" && exec openssl s_server -quiet -WWW -accept 127.0.0.1:443 \
  -cert "$work/cert.pem" -key "$work/key.pem") &
server=$!
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.1
done

export STUB_ARGS="-Djdk.net.hosts.file=$work/hosts -Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=stubpass -Djavax.net.ssl.trustStoreType=PKCS12 -Dstubs.www=$work/www"
"$@"
