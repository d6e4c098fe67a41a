#!/bin/sh
# Makes the R class of each unpacked AAR under $1 from its R.txt, into the source folder $2.
# A library's R.txt holds 0x0 for its ids (the app build assigns them), so each int gets its own id
# in the 0x7f range, above the ids aapt gives this library's resources; styleable arrays become int[] fields.
# A package whose R aapt already wrote into $2 (its resources are packaged) is left as it is.
set -e
lib=0
for dir in "$1"/*/; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] || continue
  out="$2/$(echo "$pkg" | tr . /)"
  [ -f "$out/R.java" ] && continue
  mkdir -p "$out"
  lib=$((lib + 1))
  sort -k2,2 -s "$dir/R.txt" | awk -v pkg="$pkg" -v base=$((0x7f800000 + lib * 0x10000)) '
    BEGIN { print "package " pkg ";"; print "public final class R {" }
    {
      if ($2 != type) { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
      value = $4; for (i = 5; i <= NF; i++) value = value " " $i
      if ($1 == "int" && value == "0x0") value = sprintf("0x%x", base + n++)
      print "    public static " $1 " " $3 " = " value ";"
    }
    END { if (type != "") print "  }"; print "}" }' > "$out/R.java"
done
