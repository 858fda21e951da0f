#!/usr/bin/env bash
# Lays out the sources that app/sources.txt lists as links under target/src-main, and has aapt
# generate R and target/resources.ap_ from src/main/res, the AARs' res and src/main/assets.
set -euo pipefail
t=$1
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
src="$t/src-main"; gen="$t/generated-sources/r"
rm -rf "$src" "$gen"; mkdir -p "$src" "$gen"
while read -r p; do
  [ -z "$p" ] || [ "${p#\#}" != "$p" ] && continue
  (cd "$root/src/main/java" && find $p -type f \( -name '*.kt' -o -name '*.java' \)) | while read -r f; do
    mkdir -p "$src/$(dirname "$f")"; ln -sf "$root/src/main/java/$f" "$src/$f"
  done
done < "$app/sources.txt"
res=(); pk=()
for d in "$root"/android-libs/target/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk+=("$p")
done
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -F "$t/resources.ap_"
