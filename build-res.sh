#!/bin/bash
# Called by exec-maven-plugin in generate-sources: build-res.sh <basedir> <build dir>
# Inputs : <build dir>/aars/*.aar  (copied there by maven-dependency-plugin copy-dependencies, includeTypes=aar)
# Outputs: AAR classes (classes.jar + libs/*.jar) unzipped into <build dir>/classes,
#          R.java for the app and every library package with resources in <build dir>/generated-sources/r,
#          compiled resources in <build dir>/resources.ap_, Robolectric's test_config.properties,
#          a self-signed TLS keystore for the tests.
set -euo pipefail
B=$(cd "$1" && pwd); T=$2
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar" "$T/test-classes/com/android/tools"
RES=(); PKGS=()
for f in $(ls "$T"/aars/*.aar | sort); do
  d=$T/aar/$(basename "$f" .aar)
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 workarounds for resources written for aapt2:
    #  - <attr format=".." name="android:x"/> inside declare-styleable (constraintlayout 2.x): drop the format
    #  - forward references "@id/x" to ids declared later in the same layout (material 1.4.0): use "@+id/x"
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.allezo.quotes
P
# TLS keystore for the replacement HTTPS server in stubs/ (also used as the JVM trust store)
if [ ! -f "$T/tls.p12" ]; then
  keytool -genkeypair -alias quotes -keyalg RSA -keysize 2048 -validity 3650 -dname CN=config-host.example \
    -ext SAN=dns:data.config-host.example,dns:push.config-host.example,dns:catalog.partner-host.example,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$T/tls.p12" -storepass changeit -keypass changeit -noprompt
fi
