#!/usr/bin/env bash
# Stands in for the Android Gradle plugin: unpacks each AAR's classes onto the class path, links the app's
# resources with the AARs' resources through Debian's aapt into R.java and target/resources.ap_ (read by
# Robolectric), and writes each library's R class with the app's resource ids.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN" "$T/r-txt"
mkdir -p "$T/aar" "$GEN" "$T/r-txt" "$T/classes" "$T/test-classes"

res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  for aar in "$T"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' > /dev/null 2>&1
    done
    [ "$kind" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$T/resources.ap_" --output-text-symbols "$T/r-txt"

# Library R classes: the entries of each AAR's R.txt, with the values the app's R.txt gives them.
for rtxt in "$T"/aar/*/R.txt; do
  [ -s "$rtxt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$rtxt")/AndroidManifest.xml" | head -1)
  [ "$pkg" = net.brilazo.yottaincident ] && continue
  [ -e "$GEN/${pkg//.//}/R.java" ] && continue
  mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want { byType[$2] = byType[$2] $0 "\n" }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in byType) {
        print "  public static final class " t " {"
        n = split(byType[t], lines, "\n")
        for (i = 1; i <= n; i++) {
          if (lines[i] == "") continue
          split(lines[i], f, " ")
          v = lines[i]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
          printf "    public static final %s %s = %s;\n", f[1], f[3], (f[1] == "int[]" ? "new int[]" v : v)
        }
        print "  }"
      }
      print "}"
    }' "$rtxt" "$T/r-txt/R.txt" > "$GEN/${pkg//.//}/R.java"
done
