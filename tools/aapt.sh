#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}, puts their classes on the class
# paths, links all resources with Debian's aapt and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar/x $T/assets $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/assets $T/generated-sources/r
res=(-S src/main/res -S $CAP/res); pkgs=com.getcapacitor.android
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  x=$T/aar/x/$(basename "$aar" .aar); out=$T/classes
  case $aar in */test/*) out=$T/test-classes;; esac
  mkdir -p "$x"; unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ -d "$x/res" ] || continue
  # aapt v1 reads no <id name=".."/>, and framework-res.apk has no android:lStar (API 31).
  sed -i 's/<id name=/<item type="id" name=/g; /<attr name="android:lStar"/d' "$x"/res/values/*.xml 2>/dev/null || true
  res+=(-S "$x/res"); pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$pkgs" -F $T/resources.ap_
# The app's R is the given src/main/java/com/ralvifen/peta/R.java (ids pinned by res/values/public.xml).
rm $T/generated-sources/r/com/ralvifen/peta/R.java
# androidx.core's compiled classes read ColorStateListItem_android_lStar: give it lStar's index.
sed -i 's/^\( *\)\(public static final int ColorStateListItem_lStar\)\( = [0-9]*;\)/&\n\1public static final int ColorStateListItem_android_lStar\3/' \
  $T/generated-sources/r/androidx/core/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ralvifen.peta\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
