#!/usr/bin/env bash
# Makes R for the code's packages and each build's resource package with Debian's aapt,
# and the test_config files that tell Robolectric where each build's manifest and resources are.
set -euo pipefail
framework=$1
out=$2
top=$(pwd)
mkdir -p "$out/r" "$out/config/com/android/tools"
aapt package -f -m -J "$out/r" -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" \
	--extra-packages com.privalio.taxipickup.cheap
for build in online cheap; do
	manifest=src/main/AndroidManifest.xml
	[ "$build" = cheap ] && manifest=src/cheap/AndroidManifest.xml
	mkdir -p "$out/$build"
	aapt package -f -M "$manifest" -S src/main/res -A src/main/assets -I "$framework" -F "$out/$build/resources.ap_"
	cat > "$out/config/$build.properties" <<END
android_merged_manifest=$top/$manifest
android_resource_apk=$out/$build/resources.ap_
android_custom_package=com.privalio.taxipickup.$build
END
done
cp "$out/config/online.properties" "$out/config/com/android/tools/test_config.properties"
