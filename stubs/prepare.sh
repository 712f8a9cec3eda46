#!/usr/bin/env bash
# Prepares this machine for the build, before Maven starts: Debian's aapt and framework resources, the Android
# libraries (AARs) unpacked under target/aar for aapt and the class path, the app's .example hosts pointed at this
# machine, and the TLS key store of the stand-in server (stubs/server).
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi

hosts="servidor clinica painel-clinico nutricao medicacoes medclin app api api.clinica api.auxoapp api-cadastro agenda"
for h in $hosts; do
  grep -q "[[:space:]]$h\.example\$" /etc/hosts || echo "127.0.0.1 $h.example" >> /etc/hosts
done

if [ ! -f target/stub-tls.p12 ]; then
  mkdir -p target
  san=$(for h in $hosts; do printf 'dns:%s.example,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example \
    -ext "SAN=${san%,}" -keystore target/stub-tls.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi

if [ ! -f target/aar/.done ]; then
  mvn -q -f stubs/aars.xml dependency:copy-dependencies -DoutputDirectory="$PWD/target/aar" -Dmdep.stripVersion=true
  for f in target/aar/*.aar; do
    d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/>, nor a format on a framework attribute, nor forward @id/ references.
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
        -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
  done
  touch target/aar/.done
fi
