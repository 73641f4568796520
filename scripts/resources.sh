#!/usr/bin/env bash
# Links the app's resources (src/main/res, src/main/assets) with those of the library AARs through Debian's aapt,
# as the Android Gradle plugin would: R classes for the app and for each library package that has resources,
# a binary resource table that Robolectric loads, and Robolectric's test_config.properties.
# Run by the build (pom-app.xml, generate-sources) after the aars module has unpacked the AARs.
set -euo pipefail
cd "$(dirname "$0")/.."
APP_ID=com.selvalio.ags
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAR=aars/target/aar
OUT=target/android
R_DIR=target/generated-sources/r
rm -rf "$OUT" "$R_DIR"
mkdir -p "$OUT/aapt"
mkdir -p "$OUT/lib" "$OUT/assets" "$R_DIR" target/test-classes/com/android/tools

# The manifest that Robolectric runs with: the build's placeholders filled in, and, as in the debug build of an app
# that uses ui-test-manifest, androidx.activity.ComponentActivity declared for the Compose tests.
sed -e "s/\${applicationId}/$APP_ID/g" \
    -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    src/main/AndroidManifest.xml > "$OUT/AndroidManifest.xml"

# Library resources, in copies that aapt 1 (Android 10) reads: <id name=".."/> becomes <item type="id" ../>,
# and android:lStar (API 31, unknown to framework-res 29) is dropped from androidx.core's styleable.
res_args=(-S src/main/res)
packages=()
for d in "$AAR"/*/; do
  name=$(basename "$d")
  [ -d "$d/res" ] || continue
  [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$OUT/lib/$name"
  { grep -rl --include="*.xml" -e "<id name=" -e "android:lStar" "$OUT/lib/$name" || true; } | while read -r f; do
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' "$f"
  done
  res_args+=(-S "$OUT/lib/$name")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$OUT/assets/"

# framework-res 29 knows no foregroundServiceType="microphone" (API 30): the copy that aapt links goes without it;
# Robolectric reads the text manifests above, which keep it.
sed 's/ android:foregroundServiceType="microphone"//' "$OUT/AndroidManifest.xml" > "$OUT/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 26 --target-sdk-version 35 \
  -M "$OUT/aapt/AndroidManifest.xml" -I "$FRAMEWORK" "${res_args[@]}" -A "$OUT/assets" \
  -J "$R_DIR" --extra-packages "$extra" -F "$OUT/resources.ap_"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$OUT/AndroidManifest.xml
android_merged_assets=$PWD/$OUT/assets
android_resource_apk=$PWD/$OUT/resources.ap_
android_custom_package=$APP_ID
PROPS
