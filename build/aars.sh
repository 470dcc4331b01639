#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies has put
# the main AARs in target/aar/main and the test-only ones in target/aar/test. Maven puts no AAR on a
# class path, so this unpacks their classes into target/classes and target/test-classes, compiles
# the app's res with the main AARs' res into target/resources.apk (read by Robolectric), and writes
# the R classes that the AARs' own bytecode uses. The app's R.java is written by hand and kept.
# Usage: aars.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1 framework=$2
t=$base/target
x=$t/aar-unpacked
rm -rf "$x" "$t/generated-sources/r" && mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # <aar> <classes dir>
    local d=$x/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    # aapt v1 reads no short <id name="x"/> in values
    if [ -d "$d/res/values" ]; then
        sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
    fi
    true
}
res=()
for aar in "$t"/aar/main/*.aar; do
    unpack "$aar" "$t/classes"
    d=$x/$(basename "$aar" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
for aar in "$t"/aar/test/*.aar; do unpack "$aar" "$t/test-classes"; done

# androidx.core uses android:lStar, newer than the framework-res.apk of aapt's API level: a tiny
# package named "android" declares it with its platform id (android.R.attr.lStar).
l=$x/lstar
mkdir -p "$l/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$l/AndroidManifest.xml"
cat > "$l/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$l/AndroidManifest.xml" -S "$l/res" -I "$framework" -F "$l/lstar.apk"

aapt package -f --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -I "$l/lstar.apk" \
    -F "$t/resources.apk" -J "$t/generated-sources/r" -m \
    --custom-package androidx.activity \
    --extra-packages androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.common
