#!/usr/bin/env bash
# Packages src/main/res with Debian's aapt into TARGET/resources.ap_ (read by Robolectric) and
# stops the build when an id in aapt's own R would differ from src/main/java/.../R.java.
set -euo pipefail
target="$1"
ours=src/main/java/com/torriren/app/fastreader/R.java
theirs="$target/generated-r/R.java"
rm -rf "$target/generated-r"; mkdir -p "$target/generated-r"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$target/generated-r"
ids() { awk '/final class/ {c = $(NF-1)} /final int / {sub(/;.*/, "", $NF); print c "." $NF}' "$1" | sort; }
if ! diff <(ids "$ours") <(ids "$theirs") > "$target/r-diff.txt"; then
    echo "ERROR: the resource ids aapt gives differ from $ours (< R.java, > aapt):"
    head -n 40 "$target/r-diff.txt"
    exit 1
fi
