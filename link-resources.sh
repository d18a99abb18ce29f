#!/usr/bin/env bash
# Run by the build (pom.xml, process-resources): unpacks each AAR dependency, the compile ones'
# classes into target/classes and the test ones' into target/test-classes, then has Debian's aapt link
# the app's resources with the AARs' into target/resources.ap_, writing R classes for the AARs'
# packages. The app's own R.java stays as written in src/main/java.
# Arguments: framework-res.apk, the compile AARs, the test AARs (each list space-separated).
set -e
cd "$(dirname "$0")"
unpack() { # AAR, folder for its classes; leaves the AAR's folder in d
    d=target/aar/$(basename "$1" .aar)
    mkdir -p "$d" "target/$2"
    (cd "$d" && jar xf "$1")
    (cd "target/$2" && jar xf "../../$d/classes.jar")
}
res=() pkgs=
for a in $2; do
    unpack "$a" classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
for a in $3; do unpack "$a" test-classes; done
mkdir -p target/generated-sources/r
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    --extra-packages "${pkgs#:}" -I "$1" -F target/resources.ap_ -J target/generated-sources/r
rm target/generated-sources/r/com/calnolor/R.java
