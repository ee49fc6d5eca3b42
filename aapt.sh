#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, resources beside them), compiles the app's and the
# AARs' resources with aapt (R classes for each package and target/resources.ap_, which Robolectric loads) and
# writes BuildConfig for com.mellarel.sb. Arguments: the app's version name (the pom's version) and the Sentry DSN
# (the pom's sentry.dsn).
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r/com/mellarel/sb
S=(); P=()
for f in aar-files/*.aar; do
  d=aar/$(basename "$f" .aar)
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -q -o "../../$f" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd classes && unzip -q -o "../$d/classes.jar" -x 'META-INF/*' || true)
  [ -d "$d/res" ] || continue
  # aapt reads <id> tags only as <item type="id">; v31 styles name attributes newer than aapt's framework.
  find "$d/res" -path "*/values*/*.xml" -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' {} +
  rm -rf "$d"/res/values-v31
  S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -A ../src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -F resources.ap_
cat > generated-sources/r/com/mellarel/sb/BuildConfig.java <<JAVA
package com.mellarel.sb;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.mellarel.sb";
    public static final String VERSION_NAME = "$1";
    public static final String SENTRY_DSN = "$2";
}
JAVA
