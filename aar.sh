#!/usr/bin/env bash
# Does for `mvn test` what AGP does for a Robolectric unit test, from the AARs that
# maven-dependency-plugin copied to target/aar: library classes into target/classes, one resource
# APK of app + library res (Debian's aapt v1), R classes for every library package, and
# test_config.properties telling Robolectric where the manifest and the resource APK are.
set -euo pipefail
T=target X=target/aar-x FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $X $T/r && mkdir -p $X $T/r $T/classes $T/test-classes/com/android/tools
for a in $T/aar/*.aar; do
  d=$X/$(basename $a .aar); unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes; fi
done
# aapt v1 knows API 29's framework-res only: drop API 31+ resource dirs and android:lStar (API 31),
# and spell aapt2's <id name=".."/> the old way.
rm -rf $X/*/res/*-v3[1-9]*
find $X -path '*/res/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$@"; }
# ... nor API 34's foregroundServiceType names: aapt gets the manifest without them (Robolectric reads the original).
sed 's/ android:foregroundServiceType="systemExempted"//' src/main/AndroidManifest.xml > $T/r/AndroidManifest.xml
app=$(pkg src/main/AndroidManifest.xml) dir=$(pkg src/main/AndroidManifest.xml | tr . /)
aapt package -f -m --auto-add-overlay -M $T/r/AndroidManifest.xml -S src/main/res $(printf -- '-S %s ' $X/*/res) \
  -I $FW -F $T/app.ap_ -J $T/r --output-text-symbols $T/r --extra-packages $(pkg $X/*/AndroidManifest.xml | sort -u | paste -sd:)
# The app's R.java is checked in: it must agree with the table (ids pinned by res/values/public.xml).
if awk '/final class/{t=$5} /static int /{gsub(/[=;]/," "); print "int", t, $4, $5}' src/main/java/$dir/R.java \
   | grep -vxFf $T/r/R.txt; then echo "^ src/main/java/$dir/R.java disagrees with the resource table" >&2; exit 1; fi
rm -r $T/r/$dir
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/app.ap_ $app > $T/test-classes/com/android/tools/test_config.properties
