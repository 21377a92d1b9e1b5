#!/usr/bin/env bash
# Android build steps that Maven cannot do itself; antrun runs this in generate-sources, from the
# project root, after dependency:copy-dependencies/unpack (initialize) filled target/aar and
# target/android-14. See pom.xml.
set -euo pipefail
shopt -s nullglob
T=target RES=target/res GEN=target/generated-sources/r APP=ru.garreria.vizmi
rm -rf $RES $GEN && mkdir -p $RES/aar $GEN $T/classes $T/test-classes/com/android/tools
overlays=() packages=()

# 1. AARs: their classes.jar and libs/*.jar go into the class dir (test AARs into test-classes);
#    their res/ is compiled for the link; a non-empty R.txt means the library reads its own R.
for set in main test; do
  out=$T/classes; [ $set = main ] || out=$T/test-classes
  for aar in $T/aar/$set/*.aar; do
    x=$RES/aar/$set-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do unzip -qo "$jar" -d $out; done
    if [ -d "$x/res" ]; then aapt2 compile --dir "$x/res" -o "$x.zip"; overlays+=(-R "$x.zip"); fi
    if [ -s "$x/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")"); fi
  done
  rm -f $out/META-INF/MANIFEST.MF
done

# 2. Framework table for -I: android-all 14's resources.arsc + manifest, stored uncompressed.
(cd $T/android-14 && jar --create --no-compress --no-manifest --file ../framework.jar resources.arsc AndroidManifest.xml)

# 3. One link, libraries first and the app last: resources.ap_ plus R.java for every library
#    package (ids as linked). The app's R.java is the hand-written one in src/main/java.
aapt2 compile --dir src/main/res -o $RES/app.zip
aapt2 link -I $T/framework.jar --manifest src/main/AndroidManifest.xml "${overlays[@]}" -R $RES/app.zip \
  --auto-add-overlay --non-final-ids \
  --java $GEN --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $RES/resources.ap_
rm $GEN/${APP//.//}/R.java

# 4. Robolectric's binary resource mode reads its inputs from the test class path.
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$RES/resources.ap_
android_custom_package=$APP
END
