#!/usr/bin/env bash
# Makes the AARs usable off Android: their classes go into target/classes (left out of the jar),
# their resources are linked with the library's manifest by aapt2, and Robolectric is told where.
set -euo pipefail
t=target; work=$t/aar-work; gen=$t/generated-test-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" $t/classes $t/test-classes/com/android/tools
res=(); pkgs=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"; res+=(-R "$dir/res.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o $t/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --java "$gen" \
  ${extra:+--extra-packages "$extra"} "${res[@]}"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.milatro
PROPS
