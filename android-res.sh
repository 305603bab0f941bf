#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar,
# merges their classes into target/classes, and has Debian's aapt make R (target/generated-sources/r) and the
# binary resources (target/resources.ap_) that Robolectric loads, from src/main/res and the AARs' res.
set -e
cd target
rm -rf aar-x && mkdir -p aar-x classes generated-sources/r test-classes/com/android/tools
res=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
# This aapt knows API 29 only: ids as items, no values-v31 (splash screen attributes), android:lStar as a plain attr.
rm -rf aar-x/core-splashscreen-*/res/values-v31
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/"android:lStar"/"android_lStar" format="float"/' aar-x/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages androidx.activity:androidx.core:androidx.core.splashscreen:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.base:com.google.android.gms.common
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
