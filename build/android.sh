#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin at generate-sources:
# unpack the AARs onto the class paths, make R (app and libraries) and the resource APK with
# Debian's aapt, and build the native-lib stand-in from stubs/ with gcc.
# Arguments: framework-res.apk, resource APK to write, native library folder, java.home.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1 apk=$2 native=$3 javahome=$4
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$native"

res=(-S src/main/res)
packages=()
for scope in main test; do
    dest=$t/classes
    [ "$scope" = test ] && dest=$t/test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # Test scope lists the main AARs too: only test-only ones go to test-classes.
        [ "$scope" = test ] && [ -e "$t/aar/main/$(basename "$aar")" ] && continue
        x=$t/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
        done
        [ "$scope" = main ] || continue
        if [ -d "$x/res" ]; then
            # aapt v1 cannot read <id name="x"/>.
            find "$x/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$x/res")
        fi
        if [ -s "$x/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)")
        fi
    done
done

common=(-f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -m --non-constant-id "${common[@]}" -J "$t/generated-sources/r" --extra-packages "$extra"
aapt package -m "${common[@]}" -J "$t/generated-sources/r" -A src/main/assets -F "$apk"

gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$native/libnative-lib.so" stubs/native-lib.c
