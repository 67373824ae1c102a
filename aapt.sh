#!/usr/bin/env bash
# Unpacks the aars that pom.xml copied to target/aar (their classes into target/classes, or
# target/test-classes for the tests' own), then runs Debian's aapt: the R classes of the app and
# of each library package, and target/resources.apk (resources and assets) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/target"
res=()
packages=()
for scope in main test; do
  classes=classes
  [ "$scope" = test ] && classes=test-classes
  for aar in aar/"$scope"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -0 jpg \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F resources.apk
