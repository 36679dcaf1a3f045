#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, merges their res/
# with src/main/res through Debian's aapt, writes R for the app and each library, and the resource
# package and test_config.properties that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-res"

res_args=(-S src/main/res)
packages=()
for kind in aar aar-test; do
  [ -d "$T/$kind" ] || continue
  out=$T/classes; [ "$kind" = aar-test ] && out=$T/test-classes
  for aar in "$T/$kind"/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/unpacked/$name/
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; fi
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
    [ "$kind" = aar ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        rm -rf "$T/aar-res/$name"; cp -r "$dir/res" "$T/aar-res/$name"
      # aapt 1 knows no <id name=".."/> element, takes no format on a framework attr and no forward @id.
      find "$T/aar-res/$name" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#"@id/#"@+id/#g'
      res_args+=(-S "$T/aar-res/$name")
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

top=$(pwd)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=com.smart.irecorder
PROPS
