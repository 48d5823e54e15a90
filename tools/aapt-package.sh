#!/bin/bash
# Android resources for a plain-Maven build, with Debian's aapt (v1) and framework-res (API 29):
#  1. unpack the AARs that maven-dependency-plugin copied (target/aar-files/{main,test}) with the JDK's `jar`
#  2. patch aapt2-only syntax in their res/ (see fixup_res)
#  3. aapt: app res first, every AAR's res as overlay (--auto-add-overlay); R.java for the app package,
#     the extra app package(s) and every library package with resources; resource APK (-F)
#  4. test-only res (src/test/res) -> second APK for Robolectric (values may change, IDs may not)
#  5. com/android/tools/test_config.properties for Robolectric
# usage: aapt-package.sh <basedir> <builddir> <extra-app-packages (colon separated)>
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
OUT=${2:-$BASE/target}; mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
EXTRA_APP_PKGS=${3:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR_DIR=$OUT/aar
RDIR=$OUT/generated-sources/r
CFG_DIR=$OUT/generated-test-resources/robolectric/com/android/tools
MANIFEST=$BASE/src/main/AndroidManifest.xml
APK=$OUT/resources.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$RDIR"; mkdir -p "$RDIR" "$CFG_DIR"

# aapt v1 cannot read some things aapt2-era AARs contain; rewrite them in the unpacked copy:
#  <id name="x"/>                      -> <item type="id" name="x"/>
#  <attr format=".." name="android:x"/> (framework attr re-declared with a format inside a
#                                         declare-styleable) -> <attr name="android:x"/>
#  "@id/x" forward references in layouts -> "@+id/x"
fixup_res() {
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

unpack() { # <dir with .aar files> <dest root>
  local src=$1 dst=$2 f d
  [ -d "$src" ] || return 0
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    d=$dst/$(basename "$f" .aar)
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && jar xf "$f")
      fixup_res "$d/res"
    fi
  done
}
unpack "$OUT/aar-files/main" "$AAR_DIR"
unpack "$OUT/aar-files/test" "$OUT/aar-test"

res_args=(-S "$BASE/src/main/res")
pkgs=()
[ -n "$EXTRA_APP_PKGS" ] && IFS=: read -r -a pkgs <<<"$EXTRA_APP_PKGS"
while IFS= read -r man; do
  d=$(dirname "$man")
  lib_pkg=$(grep -o 'package="[^"]*"' "$man" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res_args+=(-S "$d/res")
  fi
  # a library with resources (non-empty R.txt) references its own R class
  if [ -s "$d/R.txt" ] && [ -n "$lib_pkg" ]; then pkgs+=("$lib_pkg"); fi
done < <(find "$AAR_DIR" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml | sort)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

common=(package -f --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES")
[ -d "$BASE/src/main/assets" ] && common+=(-A "$BASE/src/main/assets")
mkdir -p "$OUT/r-main"
set -x
aapt "${common[@]}" -m "${res_args[@]}" \
  --extra-packages "$extra" -J "$RDIR" --output-text-symbols "$OUT/r-main" -F "$APK"
{ set +x; } 2>/dev/null

ROBO_APK=$APK
if [ -d "$BASE/src/test/res" ]; then
  ROBO_APK=$OUT/resources-test.ap_
  mkdir -p "$OUT/r-test"
  mkdir -p "$OUT/r-test/java"
  aapt "${common[@]}" -m -S "$BASE/src/test/res" "${res_args[@]}" -J "$OUT/r-test/java" --output-text-symbols "$OUT/r-test" -F "$ROBO_APK"
  if ! cmp -s "$OUT/r-main/R.txt" "$OUT/r-test/R.txt"; then
    echo "src/test/res changed resource IDs (only overrides of existing resources are allowed):" >&2
    diff "$OUT/r-main/R.txt" "$OUT/r-test/R.txt" | head -20 >&2
    exit 1
  fi
fi

app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
cat > "$CFG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$ROBO_APK
android_custom_package=$app_pkg
PROPS
echo "aapt: $(find "$RDIR" -name R.java | wc -l) R.java files; Robolectric reads $ROBO_APK"
