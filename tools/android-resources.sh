#!/bin/bash
# Run by Maven (initialize): unpacks the AARs that the dependency plugin copied to target/aar,
# their classes into target/classes (test-only ones into target/test-classes), and makes R for the
# app and every library with Debian's aapt, plus the resource APK that Robolectric reads.
set -euo pipefail
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/main/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=...> nor android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"\/>/d' -e 's/android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $T/aar/test/*.aar; do
  [ -e "$T/aar/main/$(basename "$aar")" ] && continue
  d=$T/aar-res/test-$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$d" && unzip -qo "$d/classes.jar" -d $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/app.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.cyretro.station
PROPS
