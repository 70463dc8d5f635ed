#!/usr/bin/env bash
# Android build steps Maven cannot do by itself (no Android SDK, no Gradle):
#  1. explode each AAR (copied by maven-dependency-plugin) into $AAR_DIR/<groupId.artifactId-version>/
#  2. put AAR classes (classes.jar + libs/*.jar) on the class path by unzipping them into
#     target/classes (runtime AARs; read by kotlinc, javac, surefire) and target/aar-test-classes
#     (test-only AARs such as androidx.test:monitor; added by surefire's additionalClasspathElements)
#  3. aapt (v1, Debian): R.java for the app package and every AAR package (--extra-packages)
#     from src/main/res + every AAR's res/, and the binary resources .ap_ for Robolectric.
# All inputs come from environment variables set in pom.xml (exec-maven-plugin).
set -euo pipefail
: "${MANIFEST:?}" "${APP_RES:?}" "${AAR_FILES_MAIN:?}" "${AAR_FILES_ALL:?}" "${AAR_DIR:?}" \
  "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${ANDROID_ALL:?}" "${FRAMEWORK_RES:?}" "${R_DIR:?}" "${AP_OUT:?}"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }

explode() { # aar-file dest-dir
  rm -rf "$2"; mkdir -p "$2"; unzip -q -o "$1" -d "$2"
}
classes_into() { # exploded-aar-dir classes-dir
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # keep META-INF/services (ServiceLoader) and *.kotlin_module (Kotlin top-level functions);
    # drop manifests and signatures. rc 11 = an exclude pattern matched nothing.
    unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || [ $? -eq 11 ]
  done
}

mkdir -p "$AAR_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR"
# 1+2: runtime AARs
for aar in "$AAR_FILES_MAIN"/*.aar; do
  [ -f "$aar" ] || continue
  d="$AAR_DIR/$(basename "$aar" .aar)"
  explode "$aar" "$d"
  classes_into "$d" "$CLASSES_DIR"
done
# test-only AARs (in ALL but not in MAIN): classes only, no resources
for aar in "$AAR_FILES_ALL"/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$AAR_FILES_MAIN/$(basename "$aar")" ] && continue
  d="$AAR_DIR/test/$(basename "$aar" .aar)"
  explode "$aar" "$d"
  classes_into "$d" "$TEST_CLASSES_DIR"
done

# aapt v1 does not know aapt2's short form <id name="x"/> (lifecycle, savedstate 2.3+/1.1+):
# rewrite it to <item type="id" name="x"/>
grep -rl --include='*.xml' '<id name=' "$AAR_DIR" 2>/dev/null | grep '/res/values' | while read -r f; do
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' "$f"
done

# 3: aapt
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=(-S "$APP_RES")   # first -S wins: the app's own resources override library ones
pkgs=()
for d in $(ls -d "$AAR_DIR"/*/ | sort); do
  d=${d%/}
  [ "$(basename "$d")" = test ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$app_pkg" ]; then pkgs+=("$p"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" ${EXTRA_PACKAGES:-} | sort -u | paste -sd: -)

rm -rf "$R_DIR"; mkdir -p "$R_DIR" "$(dirname "$AP_OUT")"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  ${APP_ASSETS:+-A "$APP_ASSETS"} \
  --extra-packages "$extra" \
  -J "$R_DIR" \
  -F "$AP_OUT"

# 4: compile-only copies of android-all classes without the hidden members that shadow the app's own
#    names (see tools/hide-api.py); pom.xml deletes them from target/classes after javac
python3 "$(dirname "$0")/hide-api.py" "$ANDROID_ALL" "$CLASSES_DIR" \
  android.content.Context.getUser android.content.ContextWrapper.getUser
