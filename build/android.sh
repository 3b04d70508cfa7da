#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs, makes R and the resource package with
# Debian's aapt, the stub server's certificate, trust store and hosts file, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/stub"

for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in "$T"/aar/$kind/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $kind = main ] && [ -d "$d/res" ] || continue
    # Debian's aapt reads neither <id name=".."/> nor core's android:lStar, which its framework lacks.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<item name="android:lStar">#<item name="android_lStar">#g' {} +
  done
done

res=() pkgs=()
for aar in "$T"/aar/main/*.aar; do
  d=$T/aar/x/$(basename "$aar" .aar)
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.miteren.driver
PROPS

hosts="api.driver-app.example api.driverapp.example api.billing-service.example api.driver-payments.example api.billing-host.example"
if [ ! -f "$T/stub/truststore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.driver-app.example \
    -ext "SAN=$(printf 'dns:%s,' $hosts localhost)ip:127.0.0.1" -keystore "$T/stub/stub.p12" \
    -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$T/stub/stub.p12" -storepass changeit -file "$T/stub/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$T/stub/stub.cer" -keystore "$T/stub/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$T/stub/hosts"
