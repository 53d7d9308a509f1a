#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AAR dependencies, makes their
# resources readable by Debian's aapt (v1), links them with the app's resources into
# target/app.ap_ and writes the R classes of the libraries. The app keeps its hand-written R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_dirs=()
packages=()
for aar in "$T"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    out="$T/classes"
    [ -f "$T/aars/main/$name.aar" ] || out="$T/test-classes"
    dir="$T/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [ "$out" = "$T/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 reads none of these aapt2-only forms.
        rm -rf "$dir"/res/*-v3[0-9] "$dir"/res/*-v3[0-9]-* "$dir"/res/*-v[4-9][0-9]
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
            -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$extra" -F "$T/app.ap_"
# The app's own R.java is hand-written, with fixed ids that res/values/public.xml pins.
rm -f "$T/generated-sources/r/lantevik/hd/wallpaper/R.java"
