#!/usr/bin/env bash
# Copies src/main/java to the build's source root, less the files listed in build-excludes.txt
# (one path under src/main/java a line; "#" starts a comment). Usage: select-sources.sh <basedir> <dest> [classes-dir]
set -euo pipefail
BASE=${1:?basedir}; DEST=${2:?dest}
rm -rf "$DEST"; mkdir -p "$DEST"
(cd "$BASE/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > "$DEST.all"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$BASE/build-excludes.txt" | sort -u > "$DEST.excluded"
comm -23 "$DEST.all" "$DEST.excluded" | tar -C "$BASE/src/main/java" -cf - -T - | tar -C "$DEST" -xf -
echo "select-sources.sh: $(comm -23 "$DEST.all" "$DEST.excluded" | wc -l) files in the build, $(wc -l < "$DEST.excluded") left out"
# Class files left from an earlier build of a file now out of the build would hide its absence: clear the
# app's packages (the folders of src/main/java) in the class folder; every build compiles them anew.
if [ -n "${3:-}" ] && [ -d "$3" ]; then
  (cd "$BASE/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) -printf '%h\n' | sort -u) |
    while read -r d; do if [ -d "$3/$d" ]; then find "$3/$d" -maxdepth 1 -name "*.class" -delete; fi; done
fi
