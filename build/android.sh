#!/usr/bin/env bash
# Build step, run by Maven (maven-antrun-plugin) at generate-sources with the target folder.
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied
# (android.support for the app, androidx.test for Robolectric), puts their classes on the class
# path, and has Debian's aapt make R (for the app and each library package) and the resource
# package that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."

# unpack <folder of AARs> <classes folder>: each AAR's classes.jar and libs/*.jar go into it
unpack() {
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        mkdir -p "$dir" "$2"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
        done
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

args=()
packages=()
for dir in "$target"/aar/*; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    case $(basename "$dir") in com.android.support.*|android.arch.*) ;; *) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$config/test_config.properties"
