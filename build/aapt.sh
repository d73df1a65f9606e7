#!/bin/bash
# Unpacks the support libraries' AARs (copied to target/aar by the build): their classes.jar into target/classes, where
# javac and the tests find them (Robolectric's test-scoped AARs into target/test-classes). Then compiles the manifest and src/main/res, with the AARs' res/, by Debian's aapt:
# writes the R classes (the manifest's package, the packages whose code uses R, the support libraries') and the
# resource package that Robolectric loads (target/resources.ap_, named in com/android/tools/test_config.properties).
set -e
T=target
res=(-S src/main/res)
pkgs=org.dmfs.carddav.lib:org.dmfs.dialogtoolbox:org.dmfs.android.authorityservices
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for a in $T/aar/*.aar; do
	d=${a%.aar}
	if [ ! -d "$d" ]; then
		unzip -q -o "$a" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
	fi
	[ -d "$d/res" ] && res+=(-S "$d/res")
	pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
# Robolectric's own AARs (androidx.test) go on the test class path only
for a in $T/aar-test/*.aar; do
	[ -e "$a" ] && unzip -q -o -p "$a" classes.jar > $T/aar-test/classes.jar && unzip -q -o $T/aar-test/classes.jar -d $T/test-classes
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f --auto-add-overlay -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.dmfs.carddav.sync
EOT
