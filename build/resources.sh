#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes, and
# compiles the app's, Capacitor's and the AARs' resources with aapt into target/resources.apk
# (read by Robolectric) and the libraries' R classes (target/generated-sources/r).
# ru/gallatec/chameleon/R.java is the project's own; public.xml keeps its ids.
# Usage: resources.sh CAPACITOR_SRC_MAIN TARGET_DIR
set -euo pipefail
capacitor=$1
target=$2
app=$(cd "$(dirname "$0")/.." && pwd)/src/main

mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res_args=(-S "$app/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not take the short <id name="..."/> form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=("[^"]*")[[:space:]]*\/>/<item type="id" name=\1\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

aapt package -f -m --auto-add-overlay \
  -M "$app/AndroidManifest.xml" \
  -I "$target/framework-res" \
  "${res_args[@]}" \
  -A "$app/assets" -A "$capacitor/assets" \
  -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$packages" \
  -F "$target/resources.apk"
