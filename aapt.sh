#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (given as arguments), puts their classes into
# target/classes, and links the app's resources with aapt into target/app.apk and target/gen.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/gen && mkdir -p target/aar target/gen target/classes
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$@"; do
  [[ $aar == *.aar ]] || continue
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt1 takes no <id> tag in values.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -F target/app.apk \
  -J target/gen --custom-package com.getcapacitor.android --extra-packages "$extra"
