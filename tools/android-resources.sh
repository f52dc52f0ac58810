#!/usr/bin/env bash
# Does the Android build steps that Maven has no plug-in for: puts the classes of the AndroidX AARs
# on the class path (test AARs on the test class path), links the app's and the AARs' resources
# with Debian's aapt2 into target/resources.apk, writes the AARs' R classes, and tells Robolectric
# where the manifest and the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
W=$T/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W" "$T/generated-sources/aapt"
mkdir -p "$W/flat" "$W/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

libraries=()
packages=()
for aar in "$T"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$W/unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    out=$T/test-classes
    [ -f "$T/aars/main/$name.aar" ] && out=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$out" = "$T/classes" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's framework (API 29) has no android:lStar; androidx.core declares it for colour
        # state lists, which nothing here inflates.
        find "$dir/res" -name '*.xml' -exec sed -i '/name="android:lStar"/d; s/ android:lStar="[^"]*"//' {} +
        aapt2 compile --dir "$dir/res" -o "$W/flat/$name.zip"
        libraries+=(-R "$W/flat/$name.zip")
    fi
done

aapt2 compile --dir src/main/res -o "$W/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$T/resources.apk" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${libraries[@]}" -R "$W/flat/app.zip" \
    --stable-ids src/main/res-ids.txt --extra-packages "$extra" --java "$T/generated-sources/aapt"
# The app's own R class is src/main/java/com/example/mazina_neurolink/R.java, with the same ids.
rm "$T/generated-sources/aapt/com/example/mazina_neurolink/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.example.mazina_neurolink
PROPERTIES
