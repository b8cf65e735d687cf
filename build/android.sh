#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): the AARs' classes onto the class path,
# aapt over src/main/res and the AARs' res (R and target/resources.ap_), and the stand-in
# native libraries of stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack_aar() { # aar, classes dir, res dir
  local aar=$1 classes=$2 name
  name=$(basename "$aar" .aar)
  local tmp=$T/aar/x/$name
  rm -rf "$tmp" && mkdir -p "$tmp" && unzip -q -o "$aar" -d "$tmp"
  mkdir -p "$classes"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 2>&1 | grep -v 'excluded filename not matched' >&2 || true
  done
  if [ -n "${3:-}" ] && [ -d "$tmp/res" ] && [ -s "$tmp/R.txt" ]; then
    mkdir -p "$3/$name" && cp -r "$tmp/res" "$3/$name/"
    python3 build/patch_aar_res.py "$3/$name/res"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> $T/aar/packages.txt
  fi
}

if [ ! -f $T/aar/.unpacked ] || [ -n "$(find $T/aar/main $T/aar/test -newer $T/aar/.unpacked -name '*.aar')" ] \
   || [ ! -d $T/classes/androidx/appcompat ] || [ ! -d $T/test-classes/androidx/test ]; then
  rm -rf $T/aar/res $T/aar/x && : > $T/aar/packages.txt
  for aar in $T/aar/main/*.aar; do unpack_aar "$aar" $T/classes $T/aar/res; done
  for aar in $T/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack_aar "$aar" $T/test-classes
  done
  touch $T/aar/.unpacked
fi

RES_ARGS=(-S src/main/res)
for d in $T/aar/res/*/res; do RES_ARGS+=(-S "$d"); done
mkdir -p src/main/assets $T/generated-sources/r $T/aapt
# aapt knows Android 10's attributes only; Robolectric reads the manifest itself, with them.
sed -E 's/ android:(localeConfig|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/aapt/AndroidManifest.xml "${RES_ARGS[@]}" -A src/main/assets \
  -I $FRAMEWORK -J $T/generated-sources/r \
  --extra-packages "$(sort -u $T/aar/packages.txt | paste -sd: -)" \
  -F $T/resources.ap_
# aapt puts attr at type 0x01; the app's anim ids are 0x7f01....: swap the two type ids.
python3 build/swap_types.py $T/resources.ap_ $T/generated-sources/r
# Debian's framework-res (API 29) lacks android:lStar, which patch_aar_res.py drops from core's
# ColorStateListItem; core's code still reads that index: point it at the library's own lStar.
sed -i 's/^\( *public static \(final \)\?int ColorStateListItem_\)lStar\( *= *[0-9]*;\)/&\n\1android_lStar\3/' \
  $(grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r)
# R is compiled here: the compiler's excludes leave out the first commit's R pieces of the same path
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/generated-sources/r -name '*.java')

bash stubs/native/build.sh $T/native
