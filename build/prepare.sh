#!/bin/sh
# Builds what Maven can't, before the compile: the AARs' classes, the C stand-ins of stubs/ and the
# daemon package, the assets, R and the resources package that Robolectric reads.
# Usage: prepare.sh <target folder> <java.home>
set -e
target="$1"
jhome="$2"

# AARs: each unpacked into its own folder; their jars go onto the class path of their scope.
rm -rf "$target/aar-x"
for f in "$target"/aar/*/*.aar; do
	scope=$(basename "$(dirname "$f")")
	d="$target/aar-x/$scope/$(basename "$f" .aar)"
	mkdir -p "$d"
	unzip -qo "$f" -d "$d"
	dest="$target/classes"
	[ "$scope" = test ] && dest="$target/test-classes"
	for j in "$d/classes.jar" "$d"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
	done
done

# The daemon package that Installer unpacks into the data root.
pkg="$target/daemon/opt/Elvetro/eveusb"
mkdir -p "$pkg/bin" "$pkg/lib"
for lib in gnustl_shared eveusb eveusb_java; do
	gcc -shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux" \
		-o "$pkg/lib/lib$lib.so" "stubs/native/$lib.c"
done
gcc -O2 -Wall -o "$pkg/bin/eveusbd" stubs/daemon/eveusbd.c
cp stubs/daemon/uninstall.sh "$pkg/bin/.uninstall"
chmod 755 "$pkg/bin/.uninstall"

# The data root (ANDROID_DATA of the tests and the start) that the package is unpacked into.
mkdir -p "$target/android-data"

# Assets: src/main/assets with the tar stand-in and the daemon package.
assets="$target/assets"
rm -rf "$assets"
mkdir -p "$assets"
cp -r src/main/assets/. "$assets"
cp stubs/daemon/tar "$assets/tar"
tar czf "$assets/daemon.tgz" -C "$target/daemon" opt

# R and the resources package, from src/main/res merged with the AARs' res.
set -- -S src/main/res
for r in "$target"/aar-x/provided/*/res; do
	if [ -d "$r" ]; then set -- "$@" -S "$r"; fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
	--extra-packages com.viewpagerindicator:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
	-M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "$@" \
	-A "$assets" -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
	"$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" \
	> "$target/test-classes/com/android/tools/test_config.properties"
