#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, makes R with Debian's aapt from src/main/res and the AARs'
# resources, and writes Robolectric's test_config.properties. Run by exec-maven-plugin in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=(com.ixletra.cfbscansdk)
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $T/classes -x 'META-INF/*' || true
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galrotia.nlstore
PROPS
# The backend stand-in's TLS certificate for the app's host names, and a trust store with it for the test JVM.
K=$T/stand-in
if [ ! -f $K/trust.p12 ]; then
  mkdir -p $K
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.shop.example" \
    -ext "SAN=dns:www.shop.example,dns:shop.example,dns:ng.shop.example,dns:cdn.shop.example,dns:www.shop-host.example,dns:checkscan.example" \
    -keystore $K/server.p12 -storetype PKCS12 -storepass stand-in -keypass stand-in -noprompt
  keytool -exportcert -alias stand-in -keystore $K/server.p12 -storepass stand-in -file $K/stand-in.crt
  keytool -importcert -alias stand-in -file $K/stand-in.crt -keystore $K/trust.p12 -storetype PKCS12 \
    -storepass stand-in -noprompt
fi
