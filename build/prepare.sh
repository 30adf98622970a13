#!/usr/bin/env bash
# Build steps Maven has no plugin for.
#   npm: fetches the npm packages (npm pack, never npm install) into npm/: React Native's own Maven
#        repository and the Android sources of the packages that MainApplication registers.
#   res: puts the classes of every AAR that Maven copied to target/aar on the class path, and links
#        the app's resources with theirs through Debian's aapt, which writes R for every package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
case "$1" in
npm)
  for spec in react-native@0.61.5 react-native-extra-dimensions-android@1.2.5 realm@3.6.5 \
      react-native-webview@2.8.0 netinfo=@react-native-community/netinfo@4.7.0 \
      async-storage=@react-native-community/async-storage@1.3.4 react-native-code-push@6.0.0 \
      socket.io=socket.io@2.5.0; do
    name=${spec%%=*}; name=${name%@*}; pkg=${spec#*=}
    [ -f "npm/$name/package.json" ] && continue
    tmp=$(mktemp -d)
    (cd "$tmp" && npm pack --silent "$pkg" >/dev/null)
    mkdir -p "npm/$name" && tar xzf "$tmp"/*.tgz -C "npm/$name" --strip-components=1
    rm -rf "$tmp"
  done
  # the socket.io server that the live-room runs and tests talk to
  [ -d npm/socket.io/node_modules ] || (cd npm/socket.io && npm install --silent --omit=dev --ignore-scripts >/dev/null)
  ;;
res)
  mkdir -p $t/aar-x $t/classes $t/generated-sources/r
  res=(); pkgs=()
  for a in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  for m in npm/*/android/src/main/AndroidManifest.xml npm/*/android/app/src/main/AndroidManifest.xml; do
    [ -f "$m" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  done
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
  mkdir -p $t/classes/com/android/tools
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.elberix\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/classes/com/android/tools/test_config.properties
  ;;
esac
