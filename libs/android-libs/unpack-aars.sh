#!/usr/bin/env bash
# Unpacks every AAR copied to $1/aars into $1/aars-unpacked/<name>, puts the classes of its
# classes.jar and libs/*.jar into $1/classes, and rewrites its res so that aapt v1 reads it.
set -euo pipefail
target=$1
rm -rf "$target/aars-unpacked"
mkdir -p "$target/aars-unpacked" "$target/classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars-unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/\(<attr name="android:[A-Za-z]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" \(name="android:[A-Za-z]*"\)/<attr \1/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -o -path '*/xml*/*.xml' | xargs -r sed -i 's/="@id\//="@+id\//g'
  fi
done
