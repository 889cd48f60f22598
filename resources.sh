#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/aar-classes, copied into target/classes; androidx.test's into target/test-classes), and
# compiles src/main/res with the libraries' res/ through Debian's aapt into R.java (final ids)
# and the resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() pkgs=() jars=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir" && touch "$dir/.unpacked"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    case $(basename "$dir") in
      androidx.test*) unzip -qo "$jar" -d "$target/test-classes" -x 'META-INF/*' 2>/dev/null || true ;;
      *) jars+=("$jar") ;;
    esac
  done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
if [ ! -d "$target/aar-classes" ]; then
  mkdir -p "$target/aar-classes.tmp" "$target/classes"
  for jar in "${jars[@]}"; do unzip -qo "$jar" -d "$target/aar-classes.tmp" -x 'META-INF/*' 2>/dev/null || true; done
  cp -r "$target/aar-classes.tmp/." "$target/classes/" && mv "$target/aar-classes.tmp" "$target/aar-classes"
fi
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.quararel.sakonmm
PROPS
