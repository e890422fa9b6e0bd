#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class path and makes the R classes with Debian's aapt.
# build/android.sh main|test <framework-res.apk>; run by the pom (exec-maven-plugin).
set -euo pipefail
scope=$1
framework=$2
cd "$(dirname "$0")/.."
target=target
if [ "$scope" = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
mkdir -p "$classes"

# Each AAR: its classes.jar and libs/*.jar go into the scope's class folder.
for aar in "$target"/aar/"$scope"/*.aar; do
	[ -e "$aar" ] || continue
	dir=$target/aar/$scope-unpacked/$(basename "$aar" .aar)
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
	done
done

if [ "$scope" = test ]; then
	mkdir -p "$classes/com/android/tools"
	cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.seldalio.seldalioShared
PROPS
	exit 0
fi

# R: one aapt run over the app and the support-era AARs, a second over the AndroidX ones alone,
# since their resources clash with support 23.x in one run.
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
res=(-S src/main/res)
pkgs=()
xres=()
xpkgs=()
for dir in "$target"/aar/main-unpacked/*; do
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$pkg" ] || continue
	if [[ $pkg == androidx.* ]]; then
		xpkgs+=("$pkg")
		[ -d "$dir/res" ] && xres+=(-S "$dir/res")
	else
		pkgs+=("$pkg")
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-I "$framework" -J "$gen" -F "$target/resources.ap_" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")"
if [ ${#xpkgs[@]} -gt 0 ]; then
	mkdir -p "$target/androidx-r"
	cat > "$target/androidx-r/AndroidManifest.xml" <<MANIFEST
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${xpkgs[0]}"/>
MANIFEST
	aapt package -f -m --auto-add-overlay -M "$target/androidx-r/AndroidManifest.xml" "${xres[@]}" \
		-I "$framework" -J "$gen" -F "$target/androidx-r/resources.ap_" \
		--extra-packages "$(IFS=:; echo "${xpkgs[*]:1}")"
fi
