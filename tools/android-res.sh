#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied: their classes go on the
# class paths (main AARs into target/classes, test-only ones into target/test-classes), their
# resources go with the app's own through Debian's aapt, which makes the R classes and the
# resource table that Robolectric loads.
set -euo pipefail
T=target
U=$T/aar-unpacked
rm -rf "$U" "$T/generated-sources/r"
mkdir -p "$U" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/classes
  [ -f "$T/aars/main/$name.aar" ] || out=$T/test-classes
  d=$U/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 reads neither <id name="x"/> in values files nor API 31's android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' {} +
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalvevel.templecast
EOF
