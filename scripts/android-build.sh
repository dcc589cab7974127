#!/usr/bin/env bash
# Does for Maven what the Android build would: unpacks the AARs that the dependency plugin copied
# to target/aar (their classes into target/classes, the test ones' into target/test-classes), makes
# R for the app and for each AAR package with Debian's aapt, with the resource package that
# Robolectric loads, and writes Robolectric's test_config.properties.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # aar, classes folder
    local d="$t/aar-x/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
}

res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
    unpack "$aar" "$t/classes"
    d="$t/aar-x/$(basename "$aar" .aar)"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 rejects the short form <id name="x"/>
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$t"/aar-test/*.aar; do
    if [ ! -f "$t/aar/$(basename "$aar")" ]; then unpack "$aar" "$t/test-classes"; fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=jp.co.welnono.ulizaplayer
PROPS
