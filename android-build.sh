#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies put in target/,
# links the resources with Debian's aapt (R.java and target/resources.ap_) and writes the config
# from which Robolectric reads the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  unzip -q -o "$d/classes.jar" -d $t/classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# Test-only AARs (Robolectric's androidx.test:monitor and the like) go to the test class path.
for aar in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] && continue
  unzip -p "$aar" classes.jar > $t/aar/test.jar
  unzip -q -o $t/aar/test.jar -d $t/test-classes
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
# The declared <permission> makes aapt write a Manifest.java per package; the app keeps its own.
find $t/generated-sources/r -name Manifest.java -delete

# The feed replacement's certificate (stubs/server), trusted by the tests, and the host names that
# point at it.
if [ ! -f $t/truststore.p12 ]; then
  keytool -genkeypair -alias feed -keyalg RSA -validity 3650 -dname CN=api.dailywalk.example \
    -ext SAN=dns:api.dailywalk.example,dns:api.feed-service.example,dns:localhost \
    -keystore $t/feed.p12 -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias feed -keystore $t/feed.p12 -storepass changeit -file $t/feed.crt
  keytool -importcert -noprompt -alias feed -file $t/feed.crt -keystore $t/truststore.p12 -storepass changeit
fi
echo "127.0.0.1 localhost api.dailywalk.example api.feed-service.example" > $t/hosts

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=de.cybefen.android_365steps
EOF
