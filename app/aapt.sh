#!/bin/sh
# Compiles the app's res/ with the AARs' res/ into target/resources.ap_, writes R for the app (package unnamed)
# and for each AAR's package, and tells Robolectric where the compiled resources are.
set -e
T=target; X=../aars/target/exploded
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P=""
for d in $X/*; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && P="$P:$p"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --custom-package unnamed --extra-packages "${P#:}" -F $T/resources.ap_
B=$(pwd)/$T
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_merged_resources=$(cd ..; pwd)/src/main/res
android_merged_assets=$B/assets
android_resource_apk=$B/resources.ap_
android_custom_package=unnamed
P
