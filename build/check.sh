#!/usr/bin/env bash
# Compiles every source into a temporary folder and prints javac's errors (touches nothing in target/).
set -uo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
bash build/resources.sh /usr/share/android-framework-res/framework-res.apk "$tmp/gen" "$tmp/r.ap_" >"$tmp/aapt.log" 2>&1 \
  || { echo "== aapt failed =="; cat "$tmp/aapt.log"; }
find src/main/java stubs "$tmp/gen" -name '*.java' > "$tmp/files"
javac -nowarn -Xmaxerrs 5000 -encoding UTF-8 -d "$tmp/out" -cp "target/classes:$(cat target/cp.txt)" @"$tmp/files" 2>&1 | grep -v '^Note:'
