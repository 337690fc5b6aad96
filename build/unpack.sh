#!/usr/bin/env bash
# Unpacks the library AARs and jars of build/libs.txt (group:artifact:version:type, taken from the
# local Maven repository $1, fetched there when missing) into this module's target/classes, and
# their resources into target/unpacked for aapt (build/prepare.sh).
set -eu
T=target; L=$T/libs; X=$T/unpacked
[ -f $X/.done ] && [ ../libs.txt -ot $X/.done ] && exit 0
rm -rf $L $X; mkdir -p $L $X $T/classes
while IFS=: read -r g a v t; do
  f=$1/${g//.//}/$a/$v/$a-$v.$t
  [ -f "$f" ] || mvn -q -B dependency:get -Dartifact="$g:$a:$v:$t" -Dtransitive=false
  cp "$f" $L/
done < ../libs.txt
for f in $L/*.jar; do unzip -qqo "$f" -d $T/classes; done
for f in $L/*.aar; do
  d=$X/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d $T/classes; fi
  done
done
rm -f $T/classes/META-INF/*.SF $T/classes/META-INF/*.RSA $T/classes/META-INF/*.DSA
# Debian's aapt is aapt 1: it knows <item type="id"> but not <id>, nor a format on an android: attribute,
find $X -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
# and it wants @+id where a layout names an id before defining it
find $X -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
touch $X/.done
