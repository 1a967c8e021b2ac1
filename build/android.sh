#!/bin/bash
# Maven's generate-sources step: puts the AARs' classes on the class path, packages the
# resources with Debian's aapt and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/assets $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name=".."/> nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done

cp -r src/main/assets/. $T/assets/
cp -r $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$packages" -F $T/droppen.ap_
# The committed R.java stays the app's R.
rm $T/generated-sources/r/nu/zenberio/droppen/R.java

root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/droppen.ap_
android_merged_assets=$root/$T/assets
EOF
