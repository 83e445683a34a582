#!/usr/bin/env bash
# Unpacks each AAR in ./aar: classes into ./classes, resources into ./res/<name>, and lists the
# resource folders and library packages for aapt (res-dirs.txt, packages.txt). Run in aars/target.
set -euo pipefail
rm -rf unpacked res && mkdir -p unpacked res classes
: > res-dirs.txt
: > packages.txt
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "unpacked/$name"
    (cd "unpacked/$name" && jar xf "../../$aar")
    for j in "unpacked/$name/classes.jar" unpacked/"$name"/libs/*.jar; do
        [ -f "$j" ] && (cd classes && jar xf "../$j")
    done
    if [ -d "unpacked/$name/res" ] && [ -n "$(ls -A "unpacked/$name/res")" ]; then
        cp -r "unpacked/$name/res" "res/$name"
        echo "$PWD/res/$name" >> res-dirs.txt
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "unpacked/$name/AndroidManifest.xml" | head -1 >> packages.txt
    fi
done
rm -rf classes/META-INF/MANIFEST.MF
# aapt v1 rejects <id name="x"/> in values, and can't compile some Material layouts.
find res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
rm -f res/*/layout*/material_clock_period_toggle*.xml res/*/layout*/material_timepicker_dialog.xml \
      res/*/layout*/material_timepicker.xml res/*/layout*/material_textinput_timepicker.xml
