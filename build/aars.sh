#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1 (their classes.jar into the class folder $2), and with
# a third argument, the manifest, runs Debian's aapt: R for the app and for each library with
# resources, and the resource package that Robolectric loads.
set -euo pipefail
aars=$1 classes=$2 manifest=${3:-}
mkdir -p "$classes"
res=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    (cd "$classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt does not know the <id name="x"/> tag
        sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values*/values*.xml 2>/dev/null || true
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
[ -n "$manifest" ] || exit 0
gen=$4 apk=$5
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$manifest" -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
