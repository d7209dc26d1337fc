#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked AAR's classes on the class path,
# links the app's and the libraries' resources with Debian's aapt into R classes and the resource
# package that Robolectric loads, and tells Robolectric where they are.
set -euo pipefail
out=${1:-target}
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_args=(-S "$top/src/main/res")
packages=()
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$out/classes"
  for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -x 'META-INF/*' -d "$out/classes"; done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt wants <item type="id"> where newer AARs write <id>
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$aar/res")
    packages+=("$package")
  elif [ -s "$aar/R.txt" ]; then
    packages+=("$package")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$out/generated-sources/r" \
  -M "$top/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -F "$out/app.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.dormerex.cyberauditlite
PROPS
