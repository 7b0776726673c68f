#!/usr/bin/env bash
# Unpacks the library AARs (classes into target/classes, resources beside them) and makes
# R for the app and for each library package with Debian's aapt (see README).
set -euo pipefail
cd "$(dirname "$0")/../.."
T=${1:-target}
mkdir -p $T/aar $T/classes $T/generated-sources/r
if [ ! -f $T/aar/.stamp ] || [ -n "$(find $T/aar-files -newer $T/aar/.stamp -name '*.aar')" ]; then
  for f in $T/aar-files/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
  done
  touch $T/aar/.stamp
fi
args=(); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] || continue
  [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2> >(grep -v -i 'libpng' >&2)
