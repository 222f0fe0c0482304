#!/usr/bin/env bash
# Links the app's resources with the libraries' (unpacked and adjusted by android-libs/unpack.py) using Debian's aapt v1:
# target/aapt/resources.ap_ and the R classes of the app and of every library package (target/generated-sources/aapt).
# Also writes Robolectric's test_config.properties, pointing it at the manifest, the assets and the resources apk.
set -euo pipefail
cd "$(dirname "$0")"
APP=$(cd .. && pwd)/src/main
LIBS=$(cd ../android-libs/target && pwd)
OUT=$PWD/target/aapt
GEN=$PWD/target/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/lstar/res/values" "$GEN"

# framework-res.apk is API 29 and lacks android:lStar, which androidx.core's styleables name: a tiny include supplies it.
cat > "$OUT/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$OUT/lstar/res/values/lstar.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$OUT/lstar/AndroidManifest.xml" -S "$OUT/lstar/res" -I "$FRAMEWORK" -F "$OUT/lstar.apk" 2>/dev/null

RES_ARGS=(-S "$APP/res")
# Robolectric reads assets from the resources apk (as from AGP's apk-for-local-test), so they are packaged into it.
if [ -d "$APP/assets" ]; then RES_ARGS+=(-A "$APP/assets"); fi
for dir in "$LIBS"/res/*/; do RES_ARGS+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay -M "$APP/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -I "$OUT/lstar.apk" --extra-packages "$(cat "$LIBS/res-packages.txt")" \
  -J "$GEN" -F "$OUT/resources.ap_" 2>&1 | grep -v -e 'entry count inconsistent' -e '^$' >&2 || true
test -f "$OUT/resources.ap_" -a -f "$GEN/com/zentano/shuhe/R.java"

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$APP/AndroidManifest.xml
android_merged_assets=$APP/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.zentano.shuhe
PROPS
