#!/usr/bin/env bash
# Android resources for the Maven build (run by maven-antrun-plugin in generate-sources).
#  1. unpack each AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar) into
#     target/aar/{main,test}/<name>/, and its classes.jar + libs/*.jar into target/classes
#     (test: target/test-classes)
#  2. make the AAR res/ readable by aapt v1 (tools/fix-aar-res.py)
#  3. aapt (Debian, v1) links src/main/res + all AAR res against the API-29 framework-res.apk plus a
#     tiny extra "android" package that declares android:lStar (API 31, id 0x01010647)
#  4. R.java for com.evvabex.activity and for every AAR package with a non-empty R.txt (tools/gen-r.py)
#  5. target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
# Usage: tools/aapt.sh <basedir> <build-dir>
set -euo pipefail
BASE=${1:?basedir}
OUT=${2:?build dir}
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.evvabex.activity
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

RDIR=$OUT/generated-sources/r
WORK=$OUT/aapt
APK=$OUT/resources.ap_
rm -rf "$RDIR" "$WORK"; mkdir -p "$RDIR" "$WORK/rjava" "$OUT/classes" "$OUT/test-classes"

unzip_to() { # archive destdir
  mkdir -p "$2"
  # unzip exits 1 on a warning (an empty classes.jar): only a worse code fails
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2" || [ $? -eq 1 ]
  else (cd "$2" && jar xf "$1"); fi
}
# 1. Unpack each AAR once, then its classes.jar and libs/*.jar into the class dir.
unpack_aars() { # kind classes-dir
  local f d j
  for f in "$OUT/aar-files/$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$OUT/aar/$1/$(basename "$f" .aar)"
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ] || [ ! -d "$2/META-INF" ]; then
      rm -rf "$d"; unzip_to "$f" "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip_to "$j" "$2"; done
      touch "$d/.done"
    fi
  done
}
unpack_aars main "$OUT/classes"
unpack_aars test "$OUT/test-classes"

res_dirs=()
r_args=()
for d in "$OUT"/aar/main/*/; do
  d=${d%/}
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] || { echo "no package in $d/AndroidManifest.xml" >&2; exit 1; }
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_dirs+=("$d/res"); fi
  if [ -s "$d/R.txt" ]; then r_args+=("$pkg=$d/R.txt"); fi
done

# 2. aapt2-only syntax -> aapt1 syntax; API>29 folders dropped; all @+id declared up front
python3 "$BASE/tools/fix-aar-res.py" "$WORK/ids" "$BASE/src/main/res" "${res_dirs[@]}"

# 3a. framework attrs newer than API 29 that AAR resources declare in styleables (core: android:lStar)
mkdir -p "$WORK/fw-extra/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$WORK/fw-extra/AndroidManifest.xml"
cat > "$WORK/fw-extra/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$WORK/fw-extra/AndroidManifest.xml" -S "$WORK/fw-extra/res" -F "$WORK/fw-extra.apk"

# 3a'. assets: src/main/assets, with the reader package (reader/pkg/*, text files) packed as the
#      reader/reader.zip that ReaderPackageRepository unpacks
rm -rf "$WORK/assets"; cp -r "$BASE/src/main/assets" "$WORK/assets"
(cd "$WORK/assets/reader/pkg" && python3 -m zipfile -c ../reader.zip *) && rm -r "$WORK/assets/reader/pkg"

# 3b. link. The first -S wins on a clash: app res first, then the libraries, then the id declarations.
S_args=()
for r in "$BASE/src/main/res" "${res_dirs[@]}" "$WORK/ids"; do S_args+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${S_args[@]}" -A "$WORK/assets" \
  -I "$FW" -I "$WORK/fw-extra.apk" \
  -J "$WORK/rjava" --output-text-symbols "$WORK" -F "$APK" \
  2> >(grep -v -e 'ResourceType W .*0x01010647' -e 'entry count inconsistent' >&2)

# 4. R classes
python3 "$BASE/tools/gen-r.py" "$RDIR" "$WORK/R.txt" "$APP_PKG" "${r_args[@]}"

# 5. what Robolectric reads (binary resource mode)
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "aapt.sh: $(ls "$OUT"/aar/main | wc -l) AARs, ${#res_dirs[@]} res dirs, resource APK $APK"
