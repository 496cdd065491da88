#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs' classes for javac and surefire, links the
# project's and the AARs' resources with Debian's aapt2 into target/resources.ap_ and R sources,
# points Robolectric at them, and builds the FFmpeg stand-in libraries from stubs/ffmpeg.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/res" "$T/generated-sources/r"
mkdir -p "$T/aar/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # aar, destination folder
  local tmp="$T/aar/res/jar"
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2" > /dev/null 2>&1 || true
  done
  return 0
}

links=() packages=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  name=$(basename "$aar" .aar)
  dir="$T/aar/res/$name"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir.zip"
    links+=(-R "$dir.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

aapt2 compile --dir src/main/res -o "$T/aar/res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R "$T/aar/res/app.zip" --java "$T/generated-sources/r" \
  --extra-packages "$extra" -o "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.priretor.yinyuetai
PROPS

# The FFmpeg stand-in libraries, served by the backend stand-in from target/native
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -o "$T/native/libffutils.so" stubs/ffmpeg/ffutils.c
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libffmpeg.so" stubs/ffmpeg/ffmpeg.c -ldl
