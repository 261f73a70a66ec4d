#!/bin/bash
# Compiles src/main/res and src/main/assets plus the res/ of every unpacked AAR into one resources apk with Debian's aapt (v1),
# pins ids to the committed R.java files through a generated public.xml, and generates R.java for the
# library packages; also unzips every AAR's classes.jar into target/classes (the compile and test
# class path). Called by exec-maven-plugin at generate-sources:  aapt.sh <basedir> <build dir>
# Needs: aapt, android-framework-res (Debian packages), unzip, sed, awk (mawk is enough).
set -euo pipefail
BASE=$1; BUILD=$2
AAR_FILES=$BUILD/aar-files              # *.aar copied by maven-dependency-plugin:copy-dependencies at initialize
AAR_DIR=$BUILD/aar                      # each unpacked here, one folder per AAR
OUT=$BUILD/aapt; GEN=$BUILD/generated-sources/aapt
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/public-res/values" "$GEN"

# 0a. Unpack each AAR once (a folder per file name, so a version change gives a fresh folder).
mkdir -p "$AAR_DIR"
for f in "$AAR_FILES"/*.aar; do
  d="$AAR_DIR/$(basename "$f" .aar)"
  [ -f "$d/.unpacked" ] && [ "$d/.unpacked" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/.unpacked"
done
# drop folders of AARs no longer listed
for d in "$AAR_DIR"/*/; do d=${d%/}; [ -f "$AAR_FILES/$(basename "$d").aar" ] || rm -rf "$d"; done

# 0b. AAR classes onto the class path: Maven never puts an .aar there, so their classes.jar
#    contents go into target/classes, which kotlinc, javac and surefire all see.
mkdir -p "$BUILD/classes"
for d in "$AAR_DIR"/*/; do
  d=${d%/}; m="$BUILD/classes/.aar-$(basename "$d")"
  [ -f "$m" ] && [ "$m" -nt "$d/.unpacked" ] && continue
  unzip -qo "$d/classes.jar" -d "$BUILD/classes"; touch "$m"
done

# 1. aapt2 -> aapt1 rewrites of the AARs' res (idempotent, in place under target/aar).
for res in "$AAR_DIR"/*/res; do
  [ -d "$res" ] || continue
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
    -e 's|<attr name="(android:[^"]*)" format="[^"]*"|<attr name="\1"|g' {} +
  find "$res" -name '*.xml' -not -path '*/values*' -exec sed -i -E -e 's|"@id/|"@+id/|g' {} +
done

# 2. res dirs (first wins): app, generated public.xml, material, then the other AARs by name.
lib_res=(); pkgs=()
for d in "$AAR_DIR"/com.google.android.material.material-* "$AAR_DIR"/*; do
  case " ${lib_res[*]-} " in *" $d/res "*) continue;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && lib_res+=("$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
S=(-S "$APP_RES" -S "$OUT/public-res"); for r in "${lib_res[@]}"; do S+=(-S "$r"); done

# Packages whose R.java is committed (the app's and some libraries'): see step 5 for aapt's copies.
committed_r=$(find "$BASE/src/main/java" -name R.java)
committed_pkgs=$(for f in $committed_r; do sed -n 's/^package \([^;]*\);.*/\1/p' "$f"; done | sort -u)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

AAPT=(aapt package -f --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" "${S[@]}")
# The app's assets (src/main/assets) go into the same apk, where Robolectric's AssetManager finds them.
[ -d "$BASE/src/main/assets" ] && AAPT+=(-A "$BASE/src/main/assets")

# 3. Pass 1 (no pins) only to learn which resources exist, with their real names.
echo '<resources/>' > "$OUT/public-res/values/public.xml"
"${AAPT[@]}" -F "$OUT/pass1.ap_"
aapt dump resources "$OUT/pass1.ap_" > "$OUT/pass1.txt"

# 4. public.xml = committed R.java ids of every resource that exists (sparse; the rest is auto-assigned).
#    Not attrs: aapt1 aborts ("First type is not attr!") unless attr is type 0x01, and the committed ids
#    have attr = 0x7f03xxxx. So R.attr / R.styleable can never match the committed library R.java files.
awk -v dump="$OUT/pass1.txt" '
  FILENAME!=dump && /static final class/ { t=$5 }
  FILENAME!=dump && /public static int [A-Za-z0-9_]+ = [0-9]+;/ && t!="styleable" && t!="attr" { v=$NF; sub(";","",v); want[t "/" $4]=sprintf("0x%08x", v+0) }
  FILENAME==dump && $1=="spec" && $2=="resource" {
    split($4, a, ":"); split(a[2], tn, "/"); k=tn[1] "/" tn[2]; gsub(/\./, "_", k)
    if (!(k in want)) next
    # ids made by "@+id/" in layouts count as undefined when public.xml is read: define them here too
    if (tn[1] == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", tn[2]
    printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", tn[1], tn[2], want[k]
  }' $committed_r "$OUT/pass1.txt" | sort -u > "$OUT/public.body"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$OUT/public.body"; echo '</resources>'; } > "$OUT/public-res/values/public.xml"

# 5. Pass 2: the real apk and R.java (non-final ids, one R per library package; -m = package dirs).
"${AAPT[@]}" -m -J "$GEN" --non-constant-id --extra-packages "$extra" -F "$OUT/resources.ap_" \
   --output-text-symbols "$OUT"
# The app's committed R.java is kept (its ids are pinned above, it has no attrs) and aapt's copy dropped.
# For library packages with a committed R.java, aapt's copy is moved to a second source root that a
# later javac execution compiles, so its R classes (with the table's attr/styleable ids) replace the
# committed ones in target/classes; the library bytecode (CardView, CoordinatorLayout) then reads
# attrs that exist in the table.
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
LIBR=$BUILD/generated-sources/aapt-lib-r; rm -rf "$LIBR"; mkdir -p "$LIBR"
for p in $committed_pkgs; do
  f="$GEN/${p//.//}/R.java"; [ -f "$f" ] || continue
  if [ "$p" = "$APP_PKG" ]; then rm -f "$f"; else mkdir -p "$LIBR/${p//.//}"; mv "$f" "$LIBR/${p//.//}/R.java"; fi
done

# 6. Check: every pinned id is in the final table with that id.
aapt dump resources "$OUT/resources.ap_" > "$OUT/resources.txt"
awk 'FNR==1{f++} f==1{ if (match($0,/id="[^"]*"/)) { id=substr($0,RSTART+4,10); match($0,/type="[^"]*"/); t=substr($0,RSTART+6,RLENGTH-7); match($0,/name="[^"]*"/); n=substr($0,RSTART+6,RLENGTH-7); want[t "/" n]=id }; next}
     $1=="spec" && $2=="resource" { split($4,a,":"); k=substr(a[2],1); got[k]=$3 }
     END { bad=0; for (k in want) if (got[k]!=want[k]) { print "MISMATCH " k " want " want[k] " got " got[k]; bad++ }
           n=0; for (k in want) n++; print "aapt.sh: " n " ids pinned, " bad " mismatches"; exit bad>0 }' \
    "$OUT/public-res/values/public.xml" "$OUT/resources.txt"
