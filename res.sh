#!/usr/bin/env bash
# Makes R.java (final ids) and target/resources.ap_ with Debian's aapt from src/main/res and the
# AARs' res, and unpacks the AARs' classes onto the class path. Maven runs it in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r && mkdir -p aar-x generated-sources/r classes test-classes
res=() packages=()
for aar in aars/main/*.aar aars/test/*.aar; do
  into=classes
  if [[ $aar == aars/test/* ]]; then
    [ -f "aars/main/$(basename "$aar")" ] && continue
    into=test-classes
  fi
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$into"; fi
  done
  # AAPT1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
  if [[ $into == classes && -d $dir/res ]]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [[ $into == classes && -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf classes/META-INF test-classes/META-INF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "$extra"
