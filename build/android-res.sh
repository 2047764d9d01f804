#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aars, puts their classes on target/classes, and links
# the app's and the libraries' resources with Debian's aapt into R classes and a resource apk
# that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(-S "$B/src/main/res"); PKGS=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 reads neither aapt2's <id name=...> nor the android:lStar attribute.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' -e 's/android:lStar/android_lStar/g'
    RES+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${RES[@]}" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=io.github.selravan.processkeepalive
P
