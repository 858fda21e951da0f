#!/usr/bin/env bash
# Unpacks each AAR of target/aars: classes.jar into target/classes, res/ and the manifest into target/aar/<name>/.
set -euo pipefail
t=$1
rm -rf "$t/aar"; mkdir -p "$t/classes" "$t/aar"
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$t/aar/$n"; mkdir -p "$d"
  unzip -qo "$f" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || true
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    # Kotlin finds a library's top-level members (core-ktx's extensions) through its module file.
    unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$t/classes" 2>/dev/null || true
    rm "$d/classes.jar"
  fi
done
