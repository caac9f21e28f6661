#!/usr/bin/env bash
# Unpacks the AARs copied by Maven: classes.jar into the module's classes, res/ staged for aapt.
# Usage: unpack-aars.sh <dir of .aar files> <classes dir> <res staging dir>
set -euo pipefail
aars=$1 classes=$2 stage=$3
# Done already for this set of AARs
[ "$stage/packages.txt" -nt "$aars" ] && [ -d "$classes/androidx" ] && exit 0
rm -rf "$stage" && mkdir -p "$classes" "$stage"
: > "$stage/packages.txt"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$classes"
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    # aapt v1 takes neither <id name="x"/> nor the API 31 attribute android:lStar
    mv "$tmp/res" "$stage/$name"
    find "$stage/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' -e 's#android:lStar="[^"]*"##g' {} +
  fi
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$stage/packages.txt"
  rm -rf "$tmp"
done
