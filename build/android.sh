#!/bin/bash
# Build step (run by the pom in generate-sources): puts the AARs' classes on the class path,
# makes com.sytanix.R and the R of each AAR package with aapt, packs the resource APK that
# Robolectric reads, and writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"; framework="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar"; lib="$target/aar-lib"; res="$target/aar-res"
rm -rf "$lib" "$res" "$target/generated-sources/r"
mkdir -p "$lib/classes" "$res" "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
packages=(); resdirs=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"
  unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$res/$name" 2>/dev/null || true
  if [ -f "$res/$name/classes.jar" ]; then
    unzip -q -o "$res/$name/classes.jar" -d "$lib/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$res/$name/AndroidManifest.xml" | head -1)"
  if [ -d "$res/$name/res" ] && [ -n "$(ls -A "$res/$name/res")" ]; then
    resdirs+=(-S "$res/$name/res"); packages+=("$pkg")
  fi
done
(cd "$lib/classes" && jar cf "$lib/aar-classes.jar" .)
rm -rf "$lib/classes"
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  --extra-packages "$extra" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.sytanix
PROPS
