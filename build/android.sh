#!/usr/bin/env bash
# Unpacks the support-library aars into the build and runs aapt once over the app's
# resources and theirs: R.java for the app and each library package, and the resource
# APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
# Skipped when nothing it reads has changed since the last run.
stamp=$(find src/main/res src/main/assets src/main/AndroidManifest.xml $t/aars $t/test-aars -type f 2>/dev/null | sort | xargs cat | md5sum)
if [ -f $t/resources.ap_ ] && [ "$(cat $t/aapt.stamp 2>/dev/null)" = "$stamp" ]; then
    exit 0
fi
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for aar in $t/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
echo "$stamp" > $t/aapt.stamp
