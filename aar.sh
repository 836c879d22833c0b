#!/bin/bash
# Unpacks the AARs copied by maven-dependency-plugin into target/aar, puts their classes into
# target/classes, links all res folders and the assets with aapt 1 and compiles the R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
# up to date? (rebuild when pom.xml, this script, the manifest, res or assets changed)
[ -f $T/resources.ap_ ] && [ -z "$(find pom.xml aar.sh src/main/AndroidManifest.xml src/main/res src/main/assets -newer $T/resources.ap_)" ] && exit 0
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf $T/aar-x $T/gen; mkdir -p $T/aar-x $T/gen $T/classes
S=(-S src/main/res); P=()
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then  # aapt 1 knows no <id name=".."/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
  fi
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $FW -A src/main/assets "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/gen -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
