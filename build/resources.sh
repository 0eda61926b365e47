#!/usr/bin/env bash
# Unpacks the AAR libraries (classes into target/classes, resources for aapt) and links the
# app's resources with them: R sources in target/generated-sources/r, target/resources.ap_.
# Usage: build/resources.sh <framework-res.apk> [gen dir] [apk]
set -euo pipefail
cd "$(dirname "$0")/.."
fw="$1"; gen="${2:-target/generated-sources/r}"; apk="${3:-target/resources.ap_}"
t=target; mkdir -p "$t/classes" "$t/aars" "$gen"
res=(-S src/main/res); pkgs=app
for aar in $(tr ':' ' ' < "$t/aars.txt"); do
  d="$t/aars/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'; done
    # aapt 1 does not read the aapt2 shorthand <id name="x"/>
    [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" "${res[@]}" \
  -A src/main/assets --extra-packages "$pkgs" -J "$gen" -F "$apk"
exit 0
