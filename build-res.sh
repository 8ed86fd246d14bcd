#!/usr/bin/env bash
# Run by Maven (generate-sources): brings Capacitor Android from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aars, and builds the R classes and the resource apk
# with Debian's aapt.
set -euo pipefail
T=target
CAP=$T/capacitor/package/capacitor/src/main
if [ ! -d "$CAP" ]; then
  mkdir -p $T/capacitor
  (cd $T/capacitor && npm pack --silent @capacitor/android@7.4.5 > /dev/null && tar xzf capacitor-android-7.4.5.tgz)
fi
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/assets $T/classes $T/generated-sources/r
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then
    # aapt1 rejects <id name=".."/>, and API 29 has no android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $T/generated-sources/r -F $T/resources.apk -A $T/assets
# The checked-in R.java is the app's own.
rm $T/generated-sources/r/online/nordevo/app/R.java
# androidx reads android:lStar at the index of the app-namespace lStar.
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\( *public static int ColorStateListItem\)_lStar = \([0-9]*\);$/&\n\1_android_lStar = \2;/' {} +
