#!/usr/bin/env bash
# Resource step of the build: unpacks the AAR libraries (classes onto the classpath, res/ for aapt),
# compiles src/main/res with them through Debian's aapt into the resource package Robolectric loads,
# and writes the libraries' R classes. The app's own R stays src/main/java/.../R.java.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$root/target}
framework=/usr/share/android-framework-res/framework-res.apk
work=$out/aar-unpacked
gen=$out/generated-sources/aapt
mkdir -p "$work" "$gen" "$out/classes/com/android/tools"
packages=()
resdirs=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ]; then
      # aapt v1 reads a little less than the libraries' resource XML holds
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#android:lStar#android_lStar#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
      if grep -rqs 'android_lStar' "$dir/res"; then
        mkdir -p "$dir/res/values"
        printf '<?xml version="1.0" encoding="utf-8"?>\n<resources><attr name="android_lStar" format="float"/></resources>\n' > "$dir/res/values/lstar.xml"
      fi
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AARs that only the tests use (androidx.test) go onto the test classpath
mkdir -p "$out/test-classes"
for aar in "$out"/test-aars/*.aar; do
  [ -e "$out/aars/$(basename "$aar")" ] && continue
  unzip -q -o -p "$aar" classes.jar > "$out/test-aar.jar" && unzip -q -o "$out/test-aar.jar" -d "$out/test-classes"
done
rm -f "$out/test-aar.jar"
extra=$(IFS=:; echo "${packages[*]}")
python3 "$root/build/public_xml.py"
# The manifest's attributes newer than Debian's framework-res are left out of aapt's copy only
mkdir -p "$out/aapt"
sed -E 's# android:(dataExtractionRules|foregroundServiceType)="[^"]*"##g' "$root/src/main/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$out/aapt/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  -A "$root/src/main/assets" -I "$framework" -J "$gen" -F "$out/resources.ap_" \
  --extra-packages "$extra"
rm -f "$gen/com/belbenix/unitvpro/R.java"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.belbenix.unitvpro
PROPS
