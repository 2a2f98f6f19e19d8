#!/usr/bin/env bash
# Android step of the Maven build, run by maven-antrun-plugin in generate-sources, after
# maven-dependency-plugin copied the AARs to target/aar/main and target/aar/test.
#  1. Unzips every AAR; its classes.jar goes to target/classes (main) or target/test-classes (test).
#  2. aapt2 compiles src/main/res and each main AAR's res/, links them against Debian's
#     framework-res.apk (Android 10) into target/android/resources.ap_, and writes R.java for the
#     app and for every AAR package that has an R.txt (androidx.core.R, androidx.compose.ui.R, ...),
#     with ids matching that APK.
#     The app's own R.java (src/main/java/com/quameto/uniempresa) is kept: its ids are handed to
#     aapt2 as stable ids, and the generated copy of that class is dropped.
#  3. Writes target/test-classes/com/android/tools/test_config.properties so that Robolectric
#     (binary resources mode) loads that APK. Robolectric takes the activities from the manifest
#     inside the APK.
set -euo pipefail
T=${1:?usage: android-res.sh TARGET_DIR}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
W=$T/android
GEN=$T/generated-sources/r
rm -rf "$W" "$GEN"
mkdir -p "$W/flat" "$W/lstar/res/values" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

pkgs=() overlays=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  n=$(basename "$aar" .aar) x=$W/aar/$(basename "$aar" .aar)
  mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  case $aar in */aar/test/*) dest=$T/test-classes main= ;; *) dest=$T/classes main=1 ;; esac
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  [ -n "$main" ] || continue
  [ -s "$x/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$x/res" ]; then
    aapt2 compile --dir "$x/res" -o "$W/flat/$n.zip"
    overlays+=(-R "$W/flat/$n.zip")
  fi
done

# framework-res.apk is API 29, but androidx.core's res uses android:attr/lStar and the manifest
# android:dataExtractionRules (both API 31). A small "android" package supplies them with their
# real ids (android.R.attr.lStar, android.R.attr.dataExtractionRules).
cat > "$W/lstar/res/values/lstar.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
<attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/lstar/AndroidManifest.xml"
aapt2 compile --dir "$W/lstar/res" -o "$W/lstar/res.zip"
aapt2 link --manifest "$W/lstar/AndroidManifest.xml" -o "$W/lstar/lstar.apk" "$W/lstar/res.zip"

# Robolectric takes the activities from the linked manifest: the main one plus the
# ComponentActivity that ui-test-manifest would merge for createComposeRule().
MANIFEST=$W/AndroidManifest.xml
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  src/main/AndroidManifest.xml > "$MANIFEST"
aapt2 compile --dir src/main/res -o "$W/flat/app.zip"
APP_R=src/main/java/com/quameto/uniempresa/R.java
awk '/static final class/ { t = $5 }
     /public static int/ { n = $4; if (t == "style") gsub("_", ".", n); sub(";", "", $6)
                           print "com.quameto.uniempresa:" t "/" n " = " $6 }' "$APP_R" > "$W/stable-ids.txt"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -o "$W/resources.ap_" -I "$FW" -I "$W/lstar/lstar.apk" \
  --manifest "$MANIFEST" "${assets[@]}" --stable-ids "$W/stable-ids.txt" \
  --java "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --auto-add-overlay "${overlays[@]}" -R "$W/flat/app.zip"
rm "$GEN/com/quameto/uniempresa/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$(cd "$W" && pwd)/resources.ap_
android_custom_package=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
PROPS
echo "android-res.sh: $W/resources.ap_ from $MANIFEST; R for the app and ${#pkgs[@]} AAR packages"
