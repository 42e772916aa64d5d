#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes.jar into
# target/classes, where the Kotlin compiler, javac and Surefire find them), packages src/main/res
# with the libraries' resources through Debian's aapt, generates the libraries' R classes from that
# one table, and tells Robolectric where the resource package and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/aar" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
S=() pkgs=()
for f in "$t"/aars/*; do
  n=$(basename "${f%.*}")
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$t/classes"; continue; fi
  d="$t/aar/$n"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  [ -d "$d/res" ] || continue
  # Debian's aapt (Android 10) reads <item type="id"> but not the newer <id> tag, and its framework
  # has no android:lStar (API 31).
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' -e '/<attr name="android:lStar"/d' {} +
  S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ "$p" = androidx.wear.compose.material3 ] || pkgs+=("$p")
done
# The committed R.java files (the app's and material3's) stay; public.xml pins their ids.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/saath.ap_" -m -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$t/generated-sources/r/app/saath/wear/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/saath.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
