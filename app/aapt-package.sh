#!/bin/sh
# Compiles the app's resources with Debian's aapt against framework-res.apk: the app's own res/ plus
# each unpacked library res/ (android-libs), into target/resources.ap_ (read by Robolectric) and R
# classes with final ids for the app and for every library package whose classes read their own R.
# Left out: support-compat's res (androidx core's res holds the same names and aapt refuses the
# font attrs they both define) and androidx appcompat's res (appcompat-v7's holds the same names).
set -e
app="$1"; libs="$2"; out="$3"
# the app's own package comes from the manifest; the bundled libraries in the tree import their R too
packages="com.selsaren.library:com.talsano.surveys:$(sort -u "$libs/../res-packages.txt" | paste -sd:)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/generated-sources/r"
set -- package -f -m --auto-add-overlay --no-version-vectors \
    -M "$app/src/main/AndroidManifest.xml" -S "$app/src/main/res" -A "$app/src/main/assets" \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"
for d in "$libs"/*/; do
    n=$(basename "$d")
    case "$n" in
        com.android.support.support-compat-*|androidx.appcompat.appcompat-*) continue ;;
    esac
    set -- "$@" -S "$d"
done
aapt "$@" --extra-packages "$packages"
