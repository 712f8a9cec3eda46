#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources): compiles the app's resources and assets with the libraries' ones
# (unpacked by stubs/prepare.sh) into target/resources.ap_, and writes their R classes to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
res=(-S src/main/res)
pkgs=()
for d in target/aar/material target/aar/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [[ " ${res[*]} " != *" $d/res "* ]] && res+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && [ -d "$d/res" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p target/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}" | sort -u)" -F target/resources.ap_
