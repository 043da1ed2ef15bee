#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies left in target/aar, puts their classes on the class
# path (target/classes), links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_, compiles the libraries' R classes and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
rm -rf "$t/aar-res" "$t/r" && mkdir -p "$t/classes" "$t/aar-res" "$t/r" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir="$t/aar-res/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # Debian's aapt (Android 10) reads none of these: the <id/> shorthand, the -v31 splash screen
  # attributes, and android:lStar.
  rm -rf "$dir"/res/*-v31
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" ?/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar" ?/>#<attr format="float" name="android_lStar"/>#g' {} +
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/r" -F "$t/resources.ap_"
# The app keeps its own R.java; the libraries take the generated ones.
rm "$t/r/io/cordova/AtagUser/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=io.cordova.AtagUser
PROPS
