#!/usr/bin/env bash
# Puts the androidx jars and aars that maven-dependency-plugin copied onto the class path, and
# links the app's and the libraries' resources with Debian's aapt (see README).
# Usage: build/unpack.sh main|test   (run by maven-antrun-plugin from the project folder)
set -euo pipefail
cd "$(dirname "$0")/.."
scope=$1
target=$PWD/target
out=$target/$([ "$scope" = main ] && echo classes || echo test-classes)
aars=$target/aar/$scope
rm -rf "$aars" && mkdir -p "$out" "$aars"

for f in "$target/deps/$scope"/*; do
  name=$(basename "${f%.*}")
  case "$f" in
    *.jar) unzip -q -o "$f" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' ;;
    *.aar)
      unzip -q -o "$f" -d "$aars/$name" -x 'jni/*'
      for j in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/versions/*'
      done ;;
  esac
done

if [ "$scope" = test ]; then
  mkdir -p "$out/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example\n' \
    "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$out/com/android/tools/test_config.properties"
  exit 0
fi

# aapt v1 reads neither <id name="x"/> nor android:lStar of the aapt2-era libraries.
res=() packages=()
for d in "$aars"/*/; do
  [ -s "$d/R.txt" ] && [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# The committed src/main/java/com/example/R.java stays the app's R.
rm "$gen/com/example/R.java"
# core's code reads ColorStateListItem_android_lStar on API 31+: give it the index of lStar.
sed -i -E 's/^( *)public static int ColorStateListItem_lStar=([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar=\2;/' \
  "$gen/androidx/core/R.java"
javac -nowarn -d "$out" $(find "$gen" -name R.java)
