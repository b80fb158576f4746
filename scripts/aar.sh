#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin listed.
#   aar.sh main TARGET FRAMEWORK_APK  classes into TARGET/classes, then the resources of the app
#                                     and the AARs linked by aapt into TARGET/notes.ap_ (read by
#                                     Robolectric), with the R classes of the AARs' packages.
#   aar.sh test TARGET                classes of the test AARs into TARGET/test-classes.
set -euo pipefail
mode=$1 target=$2
classes=$target/classes
[[ $mode == test ]] && classes=$target/test-classes
mkdir -p "$classes"

IFS=: read -r -a aars < "$target/aar-$mode.txt" || true  # the file has no final newline
paquets=() ressources=()
for aar in "${aars[@]}"; do
    dossier=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dossier" && mkdir -p "$dossier"
    unzip -q -o "$aar" -d "$dossier"
    for jar in "$dossier"/classes.jar "$dossier"/libs/*.jar; do
        [[ -f $jar ]] && unzip -q -o "$jar" -d "$classes"
    done
    [[ $mode == main ]] || continue
    if [[ -s $dossier/R.txt ]]; then
        paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -n 1)")
    fi
    [[ -d $dossier/res ]] || continue
    # Debian's aapt is v1 against an API 29 framework: no <id> items, no -v30 folders and up,
    # no android:lStar.
    find "$dossier/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
    find "$dossier/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<item name="android:lStar">[^<]*</item>##g' \
        -e 's#android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"[^>]*/>##g' {} +
    ressources+=(-S "$dossier/res")
done
[[ $mode == main ]] || exit 0

# The app's own R.java is the committed one: the copy that aapt writes beside the others is dropped.
sources=$target/generated-sources/aapt
rm -rf "$sources" && mkdir -p "$sources"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${ressources[@]}" --auto-add-overlay \
    -I "$3" -F "$target/notes.ap_" -m -J "$sources" --extra-packages "$(IFS=:; echo "${paquets[*]}")"
rm "$sources/dev/velnevel/mesmissions/notes/R.java"
