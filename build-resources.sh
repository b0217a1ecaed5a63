#!/usr/bin/env bash
# Unpacks the aars that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, their res/ to aapt, which writes R and the resource apk that Robolectric reads.
set -euo pipefail
cd target
packages=() res=()
for aar in aars/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" classes
  (cd "$dir" && jar xf "../${aar#aars/}")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "../$dir/classes.jar"); fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p generated-sources/r
IFS=:
aapt package -f -m --auto-add-overlay --extra-packages "${packages[*]}" -J generated-sources/r -F resources.ap_ \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk
