#!/usr/bin/env bash
# Makes R (for the app and every library with resources) and the resource package with Debian's
# aapt, and points Robolectric at them through com/android/tools/test_config.properties.
set -eu
root=$(cd ../.. && pwd); T=target; X=../libs/target/unpacked
mkdir -p $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for d in $X/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M $root/src/main/AndroidManifest.xml -S $root/src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.belnenor.wallpapers
PROPS
