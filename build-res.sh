#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that Maven resolved (target/aars-*.txt), puts
# their classes on the class path, makes R and the resource APK with Debian's aapt, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/generated-test-resources/com/android/tools
res_args=()
packages=()

unpack() { # aar, class output folder
    local dir=$T/aars/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
        # aapt 1 rejects <id name="x"/> in values XML
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    UNPACKED=$dir
}

runtime=$(tr ':' '\n' < $T/aars-runtime.txt)
for aar in $runtime; do
    unpack "$aar" $T/classes
    if [ -d "$UNPACKED/res" ] && [ -n "$(ls -A "$UNPACKED/res")" ]; then
        res_args+=(-S "$UNPACKED/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$UNPACKED/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $(tr ':' '\n' < $T/aars-test.txt); do
    grep -qxF "$aar" <<< "$runtime" || unpack "$aar" $T/test-classes
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
       -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F $T/resources.apk
# aapt 1 refuses non-ASCII asset names; jar marks the entry names as UTF-8
jar -u -f $T/resources.apk -M -C src/main assets

cat > $T/generated-test-resources/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.privavio.xinl.doorbell
EOF
