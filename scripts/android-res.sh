#!/usr/bin/env bash
# Android resource step, run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin has copied every AAR to target/aar/{main,test}/<group>.<artifact>.aar.
#  S. src/main/java less the files named in excluded-sources.txt -> target/app-src (the source root)
#  0. unzip each AAR next to itself
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main AARs) / target/test-classes (test AARs)
#  2. aapt: R.java for the app package + every AAR package, and the resource apk; the numeric ids that
#     the code holds (unnamed/Resources2.java, unnamed/ResourceIds.java, com/jalvibex/library/R.java)
#     become public ids (scripts/public-ids.py), so the table keeps them
#  3. com/android/tools/test_config.properties for Robolectric (binary resources)
# Usage: android-res.sh <basedir> <build-dir> <app-package>
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$2; APP_PKG=$3
mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

# S. sources: each line of excluded-sources.txt is a path under src/main/java, then its reason
SRC=$OUT/app-src
rm -rf "$SRC"; mkdir -p "$SRC"; cp -r "$BASE/src/main/java/." "$SRC/"
while read -r path _; do
  case "$path" in ''|'#'*) continue;; esac
  rm -rf "${SRC:?}/$path"
done < "$BASE/excluded-sources.txt"

extract() {  # extract <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# 0. unzip each AAR copied by maven-dependency-plugin (target/aar/<scope>/<name>.aar -> .../<name>/)
for a in "$OUT"/aar/main/*.aar "$OUT"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; extract "$a" "$d"
done

# 1. classes
for scope in main test; do
  dest=$OUT/classes; [ $scope = test ] && dest=$OUT/test-classes
  for d in "$OUT"/aar/$scope/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && extract "$j" "$dest"
    done
  done
  rm -rf "$dest/META-INF"   # library manifests / kotlin_module files must not look like ours
done

# 2. aapt: app res first (highest priority), then each AAR's res as overlay
RES=$OUT/res-main
rm -rf "$RES"; mkdir -p "$RES"; cp -r "$BASE/src/main/res/." "$RES/"
python3 "$BASE/scripts/public-ids.py" "$BASE/src/main/java" "$RES" "$OUT"/aar/main/*/res
RES_ARGS=(-S "$RES")
PKGS=()
for d in "$OUT"/aar/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done
GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)   # two AARs may share a package
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  $([ -d "$BASE/src/main/assets" ] && echo "-A $BASE/src/main/assets") \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$OUT/resources.ap_"
set +x

# 3. Robolectric build-system config (read from the test class path). Robolectric 4.18.1's
#    DefaultManifestFactory reads only these three keys (android_merged_resources/_assets are ignored);
#    without android_resource_apk every R.* lookup fails with Resources$NotFoundException.
CFG=$OUT/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$CFG")"
cat > "$CFG" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(find "$GEN" -name R.java | wc -l) R.java files, $(stat -c %s "$OUT/resources.ap_") byte resource apk"
