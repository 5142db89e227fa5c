#!/usr/bin/env bash
# Run by Maven (pom.xml) with "main" or "test": unpacks the classes of the AARs that Maven copied
# to target/aars/<mode> onto that class path. For "main" it also makes R (the app's and each
# library's) and the resources apk with Debian's aapt; for "test" it writes the config that tells
# Robolectric where they are.
set -euo pipefail
mode=$1
t=$(pwd)/target
out=$t/classes
[ "$mode" = test ] && out=$t/test-classes
rm -rf "$t/aar/$mode" "$out/META-INF/services"
mkdir -p "$out/META-INF/services"
for aar in "$t/aars/$mode"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$mode/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    tmp=$dir/unpacked
    rm -rf "$tmp"
    unzip -qo "$jar" -d "$tmp"
    # Kotlin needs every module file to see top-level functions: give each its own name.
    for m in "$tmp"/META-INF/*.kotlin_module; do
      [ -f "$m" ] && mv "$m" "$tmp/META-INF/$name-$(basename "$m")"
    done
    # Service files are merged, not overwritten.
    for s in "$tmp"/META-INF/services/*; do
      [ -f "$s" ] && cat "$s" >> "$out/META-INF/services/$(basename "$s")" && rm "$s"
    done
    cp -r "$tmp"/. "$out"/
    rm -rf "$tmp"
  done
done

if [ "$mode" = test ]; then
  mkdir -p "$out/com/android/tools"
  cat > "$out/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/android/resources.apk
android_merged_manifest=$t/android/AndroidManifest.xml
android_merged_assets=$t/android/assets
android_custom_package=com.example
EOF
  exit 0
fi

rm -rf "$t/android" "$t/generated-sources/r"
mkdir -p "$t/android/assets" "$t/generated-sources/r"
# The merged manifest: the app's, plus the activity that ui-test-manifest gives createComposeRule().
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$t/android/AndroidManifest.xml"
res=(-S src/main/res)
pkgs=()
for dir in "$t/aar/main"/*/; do
  [ -d "$dir/assets" ] && cp -r "$dir/assets"/. "$t/android/assets"/
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # aapt 10 reads neither aapt2's <id name="x"/> shorthand nor the API 31 attribute lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id --no-crunch \
  -M "$t/android/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$t/android/assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/android/resources.apk"
