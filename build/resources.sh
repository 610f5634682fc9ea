#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class paths and makes R and the resource table with aapt.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar, folder, classes folder
    if [ ! -d "$2" ]; then
        mkdir -p "$2" "$3"
        unzip -q -o "$1" -d "$2"
        for jar in "$2"/classes.jar "$2"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$3" -x 'META-INF/*'
        done
        if [ -d "$2/res" ]; then
            # aapt v1 and API 29 need these rewrites of the libraries' resources.
            rm -rf "$2"/res/*-v3[0-9]* "$2"/res/*-v4[0-9]*
            find "$2/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' \
                -e 's|<attr format="[^"]*" name="android:\([^"]*\)"|<attr name="android:\1"|g' \
                -e 's|<attr name="android:\([^"]*\)" format="[^"]*"|<attr name="android:\1"|g' {} +
            find "$2/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
        fi
    fi
}

res=() packages=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unpack "$aar" "$dir" "$T/classes"
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$T"/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-aar/$(basename "$aar" .aar)" "$T/test-classes"
done

mkdir -p "$T/generated-sources/r" "$T/android"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/android/resources.ap_"
