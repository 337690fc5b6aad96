#!/usr/bin/env bash
# Unpacks the library AARs and jars that the pom copied to target/libs into target/classes, then
# makes R (for the app and every library with resources) and the resource package with Debian's
# aapt, and points Robolectric at them through com/android/tools/test_config.properties.
set -eu
cd "$(dirname "$0")/.."
root=$(pwd); T=target; L=$T/libs; X=$T/unpacked
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
if [ ! -f $X/.done ] || [ -n "$(find $L -newer $X/.done -type f)" ]; then
  rm -rf $X; mkdir -p $X
  for f in $L/*.jar; do unzip -qqo "$f" -d $T/classes; done
  for f in $L/*.aar; do
    d=$X/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
    out=$T/classes; [ "$(basename "$f")" = test-monitor.aar ] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d $out
    done
  done
  rm -f $T/classes/META-INF/*.SF $T/classes/META-INF/*.RSA $T/classes/META-INF/*.DSA
  # Debian's aapt is aapt 1: it knows <item type="id"> but not <id>, nor a format on an android: attribute,
  find $X -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  # and it wants @+id where a layout names an id before defining it
  find $X -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  touch $X/.done
fi
res=(); pkgs=()
for d in $X/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.belnenor.wallpapers
PROPS
