#!/bin/sh
# The R classes of the AndroidX libraries, as an Android build makes them: androidx.work's resources go through aapt
# with the app's (its res is unpacked to $2/work-res); every other AAR's R.txt becomes its package's R class, so
# that the libraries' classes load.
# Usage: library-r.sh AAR_DIR OUT_DIR R_SOURCE_DIR
set -e
mkdir -p "$2" "$3"
aars=$(cd "$1" && pwd); out=$(cd "$2" && pwd); src=$(cd "$3" && pwd)

for a in "$aars"/*.aar; do
  n=$(basename "$a" .aar); d="$out/$n"; mkdir -p "$d"
  (cd "$d" && unzip -q -o "$a" AndroidManifest.xml R.txt 'res/*' 2>/dev/null || true)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ "$pkg" = androidx.work ]; then rm -rf "$out/work-res"; cp -r "$d/res" "$out/work-res"; continue; fi
  [ -s "$d/R.txt" ] || continue
  dir="$src/$(echo "$pkg" | tr . /)"; mkdir -p "$dir"
  sort -k2,2 -s "$d/R.txt" | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    { if ($2 != type) { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
      v = $4; for (i = 5; i <= NF; i++) v = v " " $i
      if ($1 == "int[]") print "        public static final int[] " $3 " = " v ";"
      else print "        public static final int " $3 " = " v ";" }
    END { if (type != "") print "    }"; print "}" }' > "$dir/R.java"
done
