#!/usr/bin/env bash
# Unpacks the classes.jar of each copied AAR: AAR_DIR/main/* into CLASSES, the test-only AAR_DIR/test/* into TEST_CLASSES.
# The AARs whose classes load their own R on a tested path (Facebook's login screen, Play services'
# availability check) also give their res/ and manifest, into AAR_DIR/res/<name>, for tools/aapt.sh.
# Usage (from the repo root): bash tools/aars.sh AAR_DIR CLASSES TEST_CLASSES
set -euo pipefail
aars=$1
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        unzip -l "$aar" classes.jar > /dev/null 2>&1 || continue
        unzip -p "$aar" classes.jar > "$aars/classes.tmp.jar"
        unzip -qo "$aars/classes.tmp.jar" -d "$2"
    done
    rm -f "$aars/classes.tmp.jar"
}
unpack "$aars/main" "$2"
unpack "$aars/test" "$3"
rm -rf "$aars/res" && mkdir "$aars/res"
for aar in "$aars"/main/com.facebook.android.facebook-android-sdk-*.aar "$aars"/main/com.google.android.gms.play-services-basement-*.aar; do
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$aars/res/$(basename "$aar" .aar)"
done
