#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven resolved
# on the class path (main ones into target/classes, test-only ones into target/test-classes),
# links the app's res with every AAR's res through Debian's aapt, generates R for the app and
# each library package, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r"

unpack() { # aar, class dir
  local aar=$1 out=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
  echo "$tmp"
}

res_args=() pkgs=()
for aar in "$T"/aars/main/*.aar; do
  tmp=$(unpack "$aar" "$T/classes")
  name=$(basename "$aar" .aar)
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mv "$tmp/res" "$T/aar-res/$name"
    # aapt v1 knows API 29 at most: drop newer qualified folders.
    for d in "$T/aar-res/$name"/*-v*; do
      v=$(basename "$d" | sed -n 's/.*-v\([0-9]\+\)$/\1/p')
      [ -n "$v" ] && [ "$v" -gt 29 ] && rm -rf "$d"
    done
    # aapt2-era forms that aapt v1 refuses.
    find "$T/aar-res/$name" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    # Forward @id/ references in layouts: aapt v1 needs them declared.
    find "$T/aar-res/$name" -path '*layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$T/aar-res/$name")
  fi
  pkg=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  rm -rf "$tmp"
done
for aar in "$T"/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  rm -rf "$(unpack "$aar" "$T/test-classes")"
done

# framework-res is API 29: foregroundServiceType="microphone" (API 30) is left out of aapt's copy;
# Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
  -M "$T/AndroidManifest.xml" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=net.ralmeren.app
PROPS
