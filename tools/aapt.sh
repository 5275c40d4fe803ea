#!/usr/bin/env bash
# Packages src/main/res (and src/main/assets) into OUT/app.ap_ with the ids of the committed R.java,
# and writes the test_config.properties through which Robolectric finds the app (assets travel in the .ap_).
# The res of the AARs that tools/aars.sh unpacked into AAR_RES go in too, their ids pinned the same way;
# their own R classes (package of each AAR's manifest) are written to OUT/gen, to be compiled with the app.
# Usage (from the repo root): bash tools/aapt.sh OUT_DIR TEST_CLASSES_DIR AAR_RES
set -euo pipefail
out=$(realpath -m "$1")
testclasses=$2
fw=/usr/share/android-framework-res/framework-res.apk
manifest=src/main/AndroidManifest.xml
rjava=src/main/java/com/pelberix/cex/telenor/R.java
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
libres=()
libs=
for lib in "$3"/*/; do
    libres+=(-S "$lib/res")
    libs=$libs${libs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")
done

rm -rf "$out"
mkdir -p "$out/res/values" "$out/r"

# Pass 1: list what res defines (real names, e.g. styles with dots).
aapt package -f -M "$manifest" -S src/main/res "${libres[@]}" --auto-add-overlay -I "$fw" -F "$out/pass1.ap_"
aapt dump resources "$out/pass1.ap_" \
    | sed -n 's/^ *spec resource 0x[0-9a-f]* [^:]*:\([^/]*\)\/\(.*\): flags=.*/\1 \2/p' > "$out/defined.txt"

# The committed ids: "type field id" (styleable arrays and indexes are not resources, so not pinned).
awk '/public static final class / { t = $5 }
     t != "styleable" && /public static final int [A-Za-z0-9_]+ = [0-9]+;/ { v = $7; sub(";", "", v); print t, $5, v }' \
    "$rjava" > "$out/r.txt"

# Pin each defined name to its R.java id; a name that R.java lacks is an error.
awk -v pub="$out/res/values/public.xml" '
    FNR == NR { id[$1 " " $2] = $3; next }
    {
        field = $2; gsub(/\./, "_", field)
        if (!(($1 " " field) in id)) { print "aapt.sh: " $1 "/" $2 " is defined in res but not in R.java" > "/dev/stderr"; bad = 1; next }
        if ($1 == "id") items = items sprintf("    <item type=\"id\" name=\"%s\"/>\n", $2)
        pubs = pubs sprintf("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2, id[$1 " " field])
    }
    END {
        if (bad) exit 1
        printf "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s%s</resources>\n", items, pubs > pub
    }' "$out/r.txt" "$out/defined.txt"

# Pass 2: the package, ids pinned, and the R classes of the AARs' packages (the app's own is the committed one).
aapt package -f -M "$manifest" -S "$out/res" -S src/main/res "${libres[@]}" --auto-add-overlay "${assets[@]}" \
    -I "$fw" -F "$out/app.ap_" -m -J "$out/r" --extra-packages "$libs"
mkdir -p "$out/gen"
for pkg in ${libs//:/ }; do
    mkdir -p "$out/gen/${pkg//.//}"
    cp "$out/r/${pkg//.//}/R.java" "$out/gen/${pkg//.//}/"
done

mkdir -p "$testclasses/com/android/tools"
{
    echo "android_resource_apk=$out/app.ap_"
    echo "android_merged_manifest=$PWD/$manifest"
    echo "android_custom_package=com.pelberix.cex.telenor"
} > "$testclasses/com/android/tools/test_config.properties"
