#!/bin/bash
# Android build steps that Gradle's Android plugin would do: unpack the AARs that Maven copied
# (classes onto the classpath, resources beside the app's), run Debian's aapt for R and the
# resource package Robolectric reads, and link the native libraries the app loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/native"

packages=()
resdirs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Old aapt reads neither the <id name="x"/> shorthand nor attributes past API 29.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    resdirs+=(-S "$dir/res")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar, whose attribute was dropped above: it
# reads the library's own lStar attribute instead.
for r in $(grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r"); do
  grep -q 'ColorStateListItem_android_lStar' "$r" || sed -i \
    's/\(public static int ColorStateListItem_lStar\s*=\s*\)\([0-9]*\);/&\n        public static int ColorStateListItem_android_lStar = \2;/' "$r"
done

# Native libraries the app loads by name.
sqlcipher=$(ls /usr/lib/*-linux-gnu/libsqlcipher.so /usr/lib/libsqlcipher.so 2>/dev/null | head -1 || true)
[ -n "$sqlcipher" ] && ln -sf "$sqlcipher" "$T/native/libsqlcipher.so"
# The project's PDF annotation helper, and PDFium's annotation functions as stubs/ stands them in.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
cflags=(-shared -fPIC -O2 -Wall -Istubs/native -I"$jdk/include" -I"$jdk/include/linux")
gcc "${cflags[@]}" -o "$T/native/libpdfium.so" stubs/native/fpdf_standin.c
gcc "${cflags[@]}" -o "$T/native/libpdfannots.so" src/main/c/pdfannots.c \
  -L"$T/native" -Wl,--no-as-needed -lpdfium -lm -Wl,-rpath,'$ORIGIN'
exit 0
