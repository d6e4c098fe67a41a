#!/bin/sh
# Makes the R class of each unpacked AAR under $1 from its R.txt, into the source folder $2.
# Ids stay as R.txt gives them (0x7f range); styleable arrays become int[] fields.
set -e
for dir in "$1"/*/; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] || continue
  out="$2/$(echo "$pkg" | tr . /)"
  mkdir -p "$out"
  sort -k2,2 -s "$dir/R.txt" | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";"; print "public final class R {" }
    {
      if ($2 != type) { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
      value = $4; for (i = 5; i <= NF; i++) value = value " " $i
      print "    public static " $1 " " $3 " = " value ";"
    }
    END { if (type != "") print "  }"; print "}" }' > "$out/R.java"
done
