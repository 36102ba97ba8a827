#!/usr/bin/env bash
# Generates R (for the app and, with --extra-packages, for every AAR's package) and the compiled
# resources with Debian's aapt, writes BuildConfig, and tells Robolectric where the manifest and
# the resources are. Arguments: app module folder, its target folder, the flavor.
set -euo pipefail
module=$1; target=$2; flavor=$3
root=$(cd "$module/.." && pwd)
aars="$root/libs/android-libs/target/aars-unpacked"
gen="$target/generated-sources/r"
mkdir -p "$gen/com/dorbezo/videodownloader" "$target/test-classes/com/android/tools"
args=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
  --extra-packages "$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
debug=true; [ "$flavor" = prod ] && debug=false
cat > "$gen/com/dorbezo/videodownloader/BuildConfig.java" <<JAVA
package com.dorbezo.videodownloader;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;
    public static final String APPLICATION_ID = "com.dorbezo.videodownloader";
    public static final String FLAVOR = "$flavor";
    // Placeholder: the AppMetrica stand-in needs no key.
    public static final String YANDEX_API_KEY = "placeholder-appmetrica-key";
}
JAVA
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dorbezo.videodownloader
PROPS
