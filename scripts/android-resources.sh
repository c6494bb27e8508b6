#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and makes R and resources.ap_ with aapt.
# Called by maven-antrun-plugin: $1 the build folder, $2 and $3 the main and test AARs (colon-separated).
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
unpack() { # list, folder, classes folder
    local aar name
    mkdir -p "$2" "$3"
    IFS=: read -ra aars <<< "$1"
    for aar in "${aars[@]}"; do
        [ -n "$aar" ] || continue
        name=$(basename "$aar" .aar)
        if [ ! -d "$2/$name" ]; then
            unzip -q -o "$aar" -d "$2/$name"
            for jar in "$2/$name"/classes.jar "$2/$name"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d "$3" -x 'META-INF/*'
            done
            find "$2/$name/res" -path '*/values*/*.xml' -exec \
                sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        fi
    done
}
unpack "$2" "$out/aar/main" "$out/classes"
unpack "${3:-}" "$out/aar/test" "$out/test-classes"

res=(-S "$base/src/main/res")
packages=()
for dir in "$out"/aar/main/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.galdetix.android.overwatchplugin.plugin
PROPS
