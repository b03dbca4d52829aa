#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks each AAR that maven-dependency-plugin copied to
# target/aar (its classes into target/classes, its res beside it), then packages the app's manifest
# and res with the AARs' res using aapt, writing their R.java files and the resource APK that
# Robolectric loads through test_config.properties.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-x" "$target/generated-sources/r" "$target/assets" \
  "$target/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  dir="$target/aar-x/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  if [[ $aar == */aar-test/* ]]; then
    unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
    continue
  fi
  unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] || continue
  # aapt v1 reads neither API 31's android:lStar nor aapt2's <id name="x"/> shorthand
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e '/android:lStar/d' -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

# Android 10's framework-res, all that aapt links against here, has no camera or microphone
# foreground-service type: aapt gets a copy without that attribute. Robolectric reads the manifest
# itself (test_config.properties), attribute and all.
mkdir -p "$target/aapt-manifest"
sed 's/ *android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" \
  > "$target/aapt-manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$target/aapt-manifest/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -m -J "$target/generated-sources/r" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$target/assets
android_custom_package=com.lanvetra.camfish
PROPS
