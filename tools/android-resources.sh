#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build dir>/aar-files (their classes into target/classes),
# then makes R (for the app and every AndroidX / Play services AAR package) and the resource apk with
# Debian's aapt, from src/main/res and the unpacked AARs' res/, then tells Robolectric where they
# are. The old support library AARs are there for their classes only (Glide's FragmentActivity check).
# Usage: tools/android-resources.sh <build dir>   (run by Maven in generate-sources)
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aars" "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aars" "$out/aar-res" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
for file in "$out"/aar-files/*.aar; do
  aar="$out/aars/$(basename "$file" .aar)"
  unzip -q -o "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
done
args=() packages=()
while IFS= read -r manifest; do
  aar=$(dirname "$manifest")
  case "$aar" in */aars/com.android.support.*|*/aars/android.arch.*) continue;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
  [ -s "$aar/R.txt" ] && [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$aar/res" ] || continue
  # aapt v1 reads neither <id name=.../> nor the API 31 attribute android:lStar.
  cp -r "$aar/res" "$out/aar-res/$pkg"
  find "$out/aar-res/$pkg" -path '*/values*/*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  args+=(-S "$out/aar-res/$pkg")
done < <(find "$out/aars" -name AndroidManifest.xml | sort)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${args[@]}" -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.alletec.eurotaxi
PROPS
