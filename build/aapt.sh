#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource apk with Debian's aapt.
# Arguments: aar dir, classes dir, R source dir, resource apk, framework-res.apk, test classes dir.
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5 testclasses=$6
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$rdir" "$testclasses/com/android/tools"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir="$aars/unzipped/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" -I "$framework" \
  -J "$rdir" -F "$apk" --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_custom_package=com.calretia.rootin\n' "$apk" \
  > "$testclasses/com/android/tools/test_config.properties"
