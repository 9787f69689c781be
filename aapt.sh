#!/usr/bin/env bash
# Run by Maven before compile: unpacks the AARs' classes, links the app's resources with theirs
# into target/app.apk (read by Robolectric) and generates R for the app and each library.
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
    (cd $t/classes && jar xf "$OLDPWD/$d/classes.jar")
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
for aar in $t/test-aars/*.aar; do
    (cd $t/test-aars && jar xf "$(basename "$aar")" classes.jar && mv classes.jar "$(basename "$aar" .aar).jar")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    ${extra:+--extra-packages "$extra"} -F $t/app.apk
