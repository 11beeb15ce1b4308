#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar (their classes go into
# target/classes) and runs Debian's aapt to make R and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes generated-sources/r
res=() pkgs=""
for a in aar/*.aar; do
    n=$(basename "$a" .aar)
    unzip -qo "$a" -d "aar-x/$n"
    if [ -f "aar-x/$n/classes.jar" ]; then
        unzip -qo "aar-x/$n/classes.jar" -d classes -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "aar-x/$n/res" ] && [ -n "$(ls -A "aar-x/$n/res")" ]; then
        res+=(-S "aar-x/$n/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$n/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_
# the first commit keeps its own com/soltaro/sms/Manifest.java
rm -f generated-sources/r/com/soltaro/sms/Manifest.java
