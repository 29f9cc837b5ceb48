#!/usr/bin/env bash
# The build steps that Maven can't do itself, run by exec-maven-plugin in generate-sources:
# unpacks the AndroidX AARs (classes onto the class path, resources to aapt), links the resources
# with aapt into R classes and a resource apk for Robolectric, and builds libextra-opensl.so from
# src/main/cpp and the OpenSL ES stand-in in stubs/opensl. Argument: the JDK's home (JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
t=target
rm -rf $t/aar/unpacked $t/generated-sources/r
mkdir -p $t/aar/unpacked $t/generated-sources/r $t/classes $t/test-classes/com/android/tools $t/native

res_args=()
packages=()
# aar/test holds the main AARs again; each is unpacked once, test-only ones to the test classes.
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    classes=$t/classes
    case $aar in */test/*) classes=$t/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ "$classes" = $t/classes ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt v1 reads no <id name="x"/> in values.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r \
    -F $t/extrahz.ap_
# The app's own R.java (src/main/java) keeps its numbers; res/values/public.xml pins them.
rm $t/generated-sources/r/extra/chan/audio/extrahz/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/extrahz.ap_
android_custom_package=extra.chan.audio.extrahz
PROPS

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" -Istubs/opensl \
    src/main/cpp/*.c stubs/opensl/*.c -o $t/native/libextra-opensl.so -lpthread
