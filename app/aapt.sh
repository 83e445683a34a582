#!/usr/bin/env bash
# Builds R.java (the app's and each library's) and the binary resource apk with Debian's aapt, and
# points Robolectric at them through com/android/tools/test_config.properties. Run in app/.
set -euo pipefail
root=$(cd .. && pwd)
aars=$root/aars/target
out=target/generated-sources/r
mkdir -p "$out" target/test-classes/com/android/tools
args=()
while read -r dir; do args+=(-S "$dir"); done < "$aars/res-dirs.txt"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out" --extra-packages "$(sort -u "$aars/packages.txt" | paste -sd:)" \
    -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.brivirex.billiards
PROPS
