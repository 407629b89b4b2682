#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the AARs that copy-dependencies left in
# aars/, puts their classes into classes/, links the app's resources with theirs through Debian's
# aapt into R classes and app.ap_, and writes the test_config.properties Robolectric reads.
# Arguments: the project's folder, and the framework-res.apk to link against.
set -e
base=$1
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res='' packages=''
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # Debian's aapt rejects <id name="…"/> in values.xml
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*")[^/>]*/>#<item type="id" name=\1/>#g' {} +
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -A "$base/src/main/assets" -I "$2" -J generated-sources/r --extra-packages "${packages#:}" -F app.ap_
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norrarix.foboTool\n' \
  "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" "$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
