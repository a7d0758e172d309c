#!/usr/bin/env bash
# Called by the pom (generate-sources): unpacks the support-library AARs that Maven copied to
# target/aar, puts their classes into target/classes, compiles the app's resources together with
# theirs by Debian's aapt (R.java + target/resources.ap_) and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" src/main/assets
pkgs=()
res=()
for a in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$a" .aar)"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lanmero.telecomksa
PROPS
# The host JVM has no javax.security.cert implementation (Android has one): the stand-in is
# compiled alone into target/bootcp, which the test JVM appends to its boot class path and names
# by build/x509v1.security (the pom's argLine).
rm -rf "$T/bootcp"
javac -Xlint:-removal -d "$T/bootcp" stubs/standin/X509V1Certificate.java
