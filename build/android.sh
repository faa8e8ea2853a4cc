#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX, CameraX and ML Kit AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class paths, and compiles
# the app's and the libraries' resources with Debian's aapt into target/resources.ap_, pinned to
# the ids of the committed R.java. Writes the libraries' R classes and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/res"
mkdir -p "$t/aar/x" "$t/generated-sources/r" "$t/res/pinned/values" "$t/res/lstar/res/values" \
  "$t/classes" "$t/test-classes/com/android/tools"

# Classes: each AAR's classes.jar and libs/*.jar, META-INF (kotlin_module) included.
unpack() { # $1 folder of AARs, $2 class output
  for aar in "$1"/*.aar; do
    local name dir
    name=$(basename "$aar" .aar)
    dir="$t/aar/x/$name"
    [ -d "$dir" ] && continue
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$t/aar/main" "$t/classes"
unpack "$t/aar/test" "$t/test-classes"

# Library resources: aapt 10 reads <item type="id"> but not aapt2's <id name=…/> shorthand.
res_args=() packages=()
for dir in "$t"/aar/x/*; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$pkg")
  elif [ -s "$dir/R.txt" ]; then
    packages+=("$pkg")
  fi
done

# Pin every id of the committed R.java; ids only made by @+id are declared as items.
python3 - src/main/java/cloud/zalvimex/adapter/R.java "$t/res/pinned/values/public.xml" <<'PY'
import re, sys
text = open(sys.argv[1]).read()
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', text, re.S):
    for name, value in re.findall(r'public static int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', body):
        if kind == 'id':
            out.append(f'  <item type="id" name="{name}"/>')
        out.append(f'  <public type="{kind}" name="{name.replace("_", ".") if kind == "style" else name}" id="{value}"/>')
out.append('</resources>')
open(sys.argv[2], 'w').write('\n'.join(out) + '\n')
PY

# android:attr/lStar and dataExtractionRules (API 31) are missing from Debian's framework-res: a
# tiny package declares them at their ids in android-all 15.
cat > "$t/res/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$t/res/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$t/res/lstar/AndroidManifest.xml" -S "$t/res/lstar/res" -I "$framework" \
  -F "$t/res/lstar.apk" 2>/dev/null

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$framework" -I "$t/res/lstar.apk" -S "$t/res/pinned" -S src/main/res "${res_args[@]}" \
  -A src/main/assets -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_" \
  2> >(grep -v -e 'entry count' -e 'Package not found for resource #0101063e' >&2)
# The committed R.java is the app's own.
rm -f "$t/generated-sources/r/cloud/zalvimex/adapter/R.java"

base=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/resources.ap_
android_custom_package=cloud.zalvimex.adapter
PROPS
