#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, without the Android SDK.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to <build dir>/aar
# and the kotlin-android-extensions jar to <build dir>/kotlin-plugins/kotlin-android-extensions-shaded.jar:
#   android-build.sh <build dir> <app package> <res dir> <AndroidManifest.xml> <android-all jar> [more R packages]
# (more R packages: colon-separated packages that get a copy of R besides the AARs', e.g. a source library's)
# Environment: APP_API_DOMAIN, APP_CMS_DOMAIN (the backend's domains, into BuildConfig).
# Needs Debian's aapt and android-framework-res (setup-android-tools.sh installs them), unzip, python3, a JDK.
set -euo pipefail
T=$(realpath "$1") PKG=$2 RES=$(realpath "$3") MANIFEST=$(realpath "$4") ANDROID_ALL=$5 MORE_PKGS=${6:-}
FW=/usr/share/android-framework-res/framework-res.apk   # API 29, what Debian's aapt can read
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-build.sh: aapt or $FW missing: run setup-android-tools.sh (as root) first" >&2; exit 1
fi
X=$T/aar-unpacked GEN=$T/generated-sources/r
rm -rf "$X" "$GEN" "$T/aapt" "$T/kotlin-src"
mkdir -p "$X" "$GEN" "$T/classes" "$T/aapt/ids/values" "$T/aapt/android-extra/res/values" "$T/test-classes/com/android/tools"

# Rewrites class names in the constant pools of a jar's class files (only Utf8 entries change, so nothing
# else in a class file moves): relocate.py <in.jar> <out.jar> <old prefix>=<new prefix>...
cat > "$T/relocate.py" <<'PY'
import struct, sys, zipfile
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
RULES = [tuple(x.encode() for x in r.split('=')) for r in sys.argv[3:]]
RULES += [(a.replace(b'/', b'.'), b.replace(b'/', b'.')) for a, b in RULES]  # dotted names in strings
def rename(s):
    for old, new in RULES:
        s = s.replace(old, new)
    return s
def relocate(c):
    out, i, k, n = bytearray(c[:10]), 10, 1, struct.unpack('>H', c[8:10])[0]
    while k < n:
        tag = c[i]
        if tag == 1:  # CONSTANT_Utf8: class names, descriptors, signatures, Kotlin metadata strings
            l = struct.unpack('>H', c[i + 1:i + 3])[0]
            s = rename(c[i + 3:i + 3 + l])
            out += b'\x01' + struct.pack('>H', len(s)) + s
            i += 3 + l
        else:
            out += c[i:i + 1 + SIZES[tag]]
            i += 1 + SIZES[tag]
            k += tag in (5, 6)  # long and double take two constant pool slots
        k += 1
    return bytes(out + c[i:])
with zipfile.ZipFile(sys.argv[1]) as src, zipfile.ZipFile(sys.argv[2], 'w', zipfile.ZIP_DEFLATED) as dst:
    for e in src.infolist():
        b = src.read(e)
        dst.writestr(e, relocate(b) if e.filename.endswith('.class') else b)
PY

# 0. kotlin-android-extensions (kotlinx.android.synthetic) is published only for kotlin-compiler-embeddable, whose
#    IntelliJ classes are relocated to org.jetbrains.kotlin.com.intellij; kotlin-maven-plugin runs the plain
#    kotlin-compiler. Undo that relocation.
python3 "$T/relocate.py" "$T/kotlin-plugins/kotlin-android-extensions-shaded.jar" \
  "$T/kotlin-plugins/kotlin-android-extensions.jar" org/jetbrains/kotlin/com/intellij/=com/intellij/

# 1. Unpack each AAR; its classes.jar and libs/*.jar go into target/classes, which is on the class path of
#    kotlinc, javac and surefire (Maven puts no AAR on a class path). Non-androidx AARs still built against
#    the old support library (SmartRefreshLayout, Picasso) get the Jetifier renames they need.
JETIFY=(android/support/design/widget/AppBarLayout=com/google/android/material/appbar/AppBarLayout
  android/support/design/widget/CoordinatorLayout=androidx/coordinatorlayout/widget/CoordinatorLayout
  android/support/media/ExifInterface=androidx/exifinterface/media/ExifInterface
  android/support/v4/app/Fragment=androidx/fragment/app/Fragment
  android/support/v4/content/ContextCompat=androidx/core/content/ContextCompat
  android/support/v4/view/ViewPager=androidx/viewpager/widget/ViewPager
  android/support/v4/view/PagerAdapter=androidx/viewpager/widget/PagerAdapter
  android/support/v4/view/=androidx/core/view/
  android/support/v4/widget/NestedScrollView=androidx/core/widget/NestedScrollView
  android/support/v7/widget/RecyclerView=androidx/recyclerview/widget/RecyclerView
  android/support/v7/widget/LinearLayoutManager=androidx/recyclerview/widget/LinearLayoutManager
  android/support/annotation/=androidx/annotation/)
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    if [[ $(basename "$aar") != androidx.* ]] && (unzip -p "$j" '*.class' 2>/dev/null || true) | grep -aq 'android/support/'; then
      python3 "$T/relocate.py" "$j" "$j.jetified" "${JETIFY[@]}" && mv "$j.jetified" "$j"
    fi
    unzip -qo "$j" -d "$T/classes"
  done
done
rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions"

# 2. Resources of today's AARs in a form aapt v1 takes: <id name=.../> becomes <item type="id" .../>, and
#    declare-styleables may not give a format to android: attributes.
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/name="android:/ s# format="[^"]*"##' {} +

# 3. Every id a library names in its R.txt, declared up front (aapt v1 rejects forward @id/ references).
{ echo '<resources>'
  cat "$X"/*/R.txt 2>/dev/null | awk '$1=="int" && $2=="id" {print "  <item type=\"id\" name=\"" $3 "\"/>"}' | sort -u
  echo '</resources>'; } > "$T/aapt/ids/values/ids.xml"

# 4. android: attributes newer than API 29 (android:lStar, ...) with their real ids, read from android-all,
#    as a second "android" package for -I. R gets the right ids; aapt warns and drops such attributes in XML.
first_new=$(( 0x01010000 + $( (aapt dump resources "$FW" || true) | grep -m1 'type 0 configCount' | sed 's/.*entryCount=//') ))
{ echo '<resources>'
  javap -cp "$ANDROID_ALL" -constants 'android.R$attr' | tr -d ';' |
    awk -v min="$first_new" '/static final int/ && $NF+0 >= min {
      printf "  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/><attr name=\"%s\"/>\n", $(NF-2), $NF, $(NF-2) }'
  echo '</resources>'; } > "$T/aapt/android-extra/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$T/aapt/android-extra/AndroidManifest.xml"
aapt package -f -x -M "$T/aapt/android-extra/AndroidManifest.xml" -S "$T/aapt/android-extra/res" -F "$T/aapt/android-extra.apk"

# 5. One resource table for the app and all libraries: R.java for the app package and for every library
#    package with an R.txt (library classes read their own R), and the resource APK Robolectric loads.
args=() pkgs=()
for d in "$X"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" ${MORE_PKGS//:/ } | sort -u | grep -vx "$PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$RES" -S "$T/aapt/ids" "${args[@]}" \
  -I "$FW" -I "$T/aapt/android-extra.apk" -J "$GEN" ${extra:+--extra-packages "$extra"} \
  -F "$T/aapt/resources.ap_" 2>&1 | { grep -v '^ResourceType W' || true; }

# 6. BuildConfig (IV: the Base64 AES IV of the stored user data and the API bodies; the backend's domains),
#    then R and BuildConfig classes next to the library classes.
mkdir -p "$GEN/${PKG//.//}"
cat > "$GEN/${PKG//.//}/BuildConfig.java" <<EOF
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$PKG";
  public static final String BUILD_TYPE = "release";
  public static final String IV = "SVZfUExBQ0VIT0xERVIhIQ==";
  public static final String API_DOMAIN = "${APP_API_DOMAIN:-localhost:8443}";
  public static final String CMS_DOMAIN = "${APP_CMS_DOMAIN:-localhost:8443}";
}
EOF
javac -nowarn --release 8 -encoding UTF-8 -d "$T/classes" $(find "$GEN" -name '*.java')

# 7. Tell Robolectric (binary resources) where the APK and the manifest are.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/aapt/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$PKG
EOF

# 8. A self-signed certificate for this machine (localhost, 127.0.0.1): the stub server's HTTPS/WSS key, and a
#    trust store holding it that the test JVM is given (pom.xml, surefire argLine).
TLS=$T/stub-tls
if [ ! -f "$TLS/truststore.p12" ]; then
  mkdir -p "$TLS"
  keytool -genkeypair -keystore "$TLS/keystore.p12" -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -keystore "$TLS/keystore.p12" -storepass changeit -alias stub -file "$TLS/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$TLS/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$TLS/stub.crt" 2>/dev/null
fi
