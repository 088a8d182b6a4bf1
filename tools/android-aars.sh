#!/usr/bin/env bash
# Android resources for a Maven build whose AARs are plain jars (see tools/aar-shim.py).
#   aapt (Debian's aapt 1, -I framework-res.apk) packages the app manifest + src/main/res + the
#   res/ of every AAR on the main class path (the .aar beside each jar in the local repository)
#   into target/resources.ap_, and writes R.java for the app package and (--extra-packages) for
#   every AAR's package into target/generated-sources/aapt: AARs ship no R classes, their code
#   reads R fields at run time (R.id.view_tree_lifecycle_owner, compose strings ...).
#   If the sources already hold a hand-written R.java for the app package, its ids are kept:
#   a public.xml is made from it (for the resources that exist) and the generated app R.java
#   is dropped.
#   Then target/test-classes/com/android/tools/test_config.properties tells Robolectric where
#   the binary resources are.
# Usage: android-aars.sh <basedir> <builddir> <appPackage> <minSdk> <targetSdk>
#        (reads <builddir>/classpath-main.txt written by dependency:build-classpath)
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3; MIN_SDK=${4:-24}; TARGET_SDK=${5:-35}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$OUT/aars/main
TCLASSES=$OUT/test-classes
GEN=$OUT/generated-sources/aapt
mkdir -p "$AARS" "$TCLASSES" "$GEN"
{ tr ':' '\n' < "$OUT/classpath-main.txt"; echo; } | while read -r jar; do
  aar=${jar%.jar}.aar
  [ -f "$aar" ] || continue
  d=$AARS/$(basename "${aar%.aar}")
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true; }
done

# ---- resources -------------------------------------------------------------------------------
command -v aapt >/dev/null || { echo "android-aars.sh: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
WORK=$OUT/aapt-work; rm -rf "$WORK"; mkdir -p "$WORK"
MANIFEST=$BASE/src/main/AndroidManifest.xml
if [ ! -f "$MANIFEST" ]; then
  MANIFEST=$WORK/AndroidManifest.xml
  printf '<?xml version="1.0" encoding="utf-8"?>\n<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s"><application/></manifest>\n' "$APP_PKG" > "$MANIFEST"
fi
RES_ARGS=()
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
EXTRA=()
for d in "$AARS"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//; s/"$//')
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && EXTRA+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 + the API-29 framework do not know attributes added after API 29 (android:lStar ...):
    # copy the res and strip those references.
    name=$(basename "$d"); cp -r "$d/res" "$WORK/res-$name"
    # framework-res.apk is API 29: res dirs for v30+ name framework attrs it lacks; drop them
    find "$WORK/res-$name" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    # aapt 1 also lacks aapt 2's shorthand <id name="x"/>: write it as <item type="id">
    { grep -rlE 'android:lStar|<id name=' "$WORK/res-$name" 2>/dev/null || true; } | while read -r f; do
      sed -i -E '/<attr name="android:(lStar)"[^>]*\/>/d; s/ android:lStar="[^"]*"//g;
                 s/<id name="([^"]*)"[[:space:]]*\/>/<item name="\1" type="id"\/>/g' "$f"
    done
    RES_ARGS+=(-S "$WORK/res-$name")
  fi
done
HAND_R=$(find "$BASE/src/main/java" "$BASE/src/main/kotlin" -path "*/${APP_PKG//.//}/R.java" 2>/dev/null | head -1 || true)
if [ -n "$HAND_R" ] && [ -d "$BASE/src/main/res" ]; then
  # keep the numeric ids of the hand-written R.java: public.xml for every resource it names that
  # exists in src/main/res (aapt 1 rejects a public symbol that is not defined)
  mkdir -p "$WORK/res-public/values"
  python3 - "$HAND_R" "$BASE/src/main/res" > "$WORK/res-public/values/public.xml" <<'PY'
import re, sys, os, glob
src, res = sys.argv[1], sys.argv[2]
have = {}  # (kind, R field name) -> resource name (styles keep their dots)
for f in glob.glob(os.path.join(res, '*', '*')):
    t = os.path.basename(os.path.dirname(f)).split('-')[0]
    if t == 'values':
        for m in re.finditer(r'<(string|color|dimen|bool|integer|style|array|string-array|plurals|attr|item)\s+[^>]*name="([^"]+)"(?:[^>]*type="([^"]+)")?', open(f, encoding='utf-8').read()):
            kind = m.group(3) or {'string-array': 'array'}.get(m.group(1), m.group(1))
            have[(kind, m.group(2).replace('.', '_'))] = m.group(2)
    else:
        n = os.path.splitext(os.path.splitext(os.path.basename(f))[0])[0]; have[(t, n)] = n
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
kind = None
for line in open(src, encoding='utf-8'):
    m = re.search(r'class\s+(\w+)\s*\{', line)
    if m: kind = m.group(1); continue
    m = re.search(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
    if m and kind and (kind, m.group(1)) in have:
        print(f'  <public type="{kind}" name="{have[(kind, m.group(1))]}" id="{m.group(2)}"/>')
print('</resources>')
PY
  RES_ARGS=(-S "$WORK/res-public" "${RES_ARGS[@]}")
fi
EXTRA_ARG=(); [ ${#EXTRA[@]} -gt 0 ] && EXTRA_ARG=(--extra-packages "$(IFS=:; echo "${EXTRA[*]}")")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -M "$MANIFEST" "${RES_ARGS[@]}" -I "$FRAMEWORK" -J "$GEN" "${EXTRA_ARG[@]}" \
  -F "$OUT/resources.ap_" > "$WORK/aapt.log" 2>&1 || { cat "$WORK/aapt.log" >&2; exit 1; }
if [ -n "$HAND_R" ]; then rm -f "$GEN/${APP_PKG//.//}/R.java"; fi

mkdir -p "$TCLASSES/com/android/tools"
cat > "$TCLASSES/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
EOF
echo "android-aars.sh: $(ls "$AARS" | wc -l) AARs, ${#EXTRA[@]} R packages, $(grep -c . "$WORK/aapt.log" || true) aapt log lines"
