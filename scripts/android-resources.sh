#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes (androidx.test ones, used by Robolectric only, to target/test-classes), then
# Debian's aapt builds R.java for the app and each AAR package and the resource table
# target/resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes
exec 9>$T/.android-resources.lock
flock 9
rm -rf $T/r
mkdir -p $T/r
res_args=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    out=$T/classes
    case "$name" in androidx.test*) out=$T/test-classes ;; esac
    if [ ! -f "$out/.$name" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # exit 11: a jar that holds nothing but META-INF
            [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }
        done
        touch "$out/.$name"
    fi
    [ "$out" = $T/classes ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    # an AAR whose R.txt lists resources has classes that read its own R
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J $T/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
