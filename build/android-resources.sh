#!/usr/bin/env bash
# Unpacks the AARs onto the class path and makes R for the app and each library with Debian's aapt,
# then writes the config Robolectric reads to find the resources.
# Usage: android-resources.sh <aars dir> <classes dir> <R dir> <resources.ap_> <framework-res.apk> <test classes dir>
set -e
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5 testclasses=$6
mkdir -p "$classes" "$rdir"
res_args=() packages=()
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' >/dev/null
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -J "$rdir" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -F "$apk"
mkdir -p "$testclasses/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.weldanex.foodnow\n' \
    "$apk" "$PWD/src/main/AndroidManifest.xml" > "$testclasses/com/android/tools/test_config.properties"
