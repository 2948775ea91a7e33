#!/bin/bash
# Run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes, and compiles the app's, the AARs' and
# Capacitor's resources with Debian's aapt into target/resources.apk and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
gen=target/generated-sources/aapt
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar "$gen" target/assets
mkdir -p target/aar target/classes "$gen" target/assets
res=(-S src/main/res)
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    # AAR resources are written for aapt2: aapt (v1) and framework-res (API 29) need these edits.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's/ android:lStar="[^"]*"//g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
done
res+=(-S "$capacitor/res")
cp -r "$capacitor/assets/." target/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets \
  --extra-packages "$packages" -J "$gen" -F target/resources.apk
# The app's own R class is src/main/java/com/lanrotor/calorieai/R.java.
rm "$gen/com/lanrotor/calorieai/R.java"
