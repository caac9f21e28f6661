#!/usr/bin/env bash
# Makes R.java for the app and the libraries, and the compiled resources Robolectric loads.
# Usage: aapt.sh <manifest> <app res> <staged library res> <R.java out dir> <resources.ap_> [assets]
set -euo pipefail
manifest=$1 res=$2 libs=$3 out=$4 apk=$5
assets=()
[ -n "${6:-}" ] && [ -d "$6" ] && assets=(-A "$6")
mkdir -p "$out"
# framework-res.apk is API 29, which has no foregroundServiceType "microphone" (API 30): aapt gets the
# manifest without it; Robolectric reads the manifest itself.
mkdir -p "$out.manifest"
sed 's/|microphone//' "$manifest" > "$out.manifest/AndroidManifest.xml"
args=()
for d in "$libs"/*/; do args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$out.manifest/AndroidManifest.xml" -S "$res" "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F "$apk" \
  --extra-packages "$(sort -u "$libs/packages.txt" | paste -sd:)"
