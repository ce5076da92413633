#!/usr/bin/env bash
# Android resources and AAR classes for a plain-Maven build (run by exec-maven-plugin
# in generate-sources, after maven-dependency-plugin copied the AARs in initialize).
#  1. explodes target/aar/{main,test}/*.aar and unzips their classes.jar (+ libs/*.jar)
#     into target/classes (main) or target/test-classes (test): Maven puts no AAR on a class path;
#  2. rewrites the AARs' res/ where aapt v1 + API 29 framework-res.apk can't read it;
#  3. links app + library resources with aapt v1: R.java for the app and every library
#     package (--extra-packages), and a binary resources apk;
#  4. writes com/android/tools/test_config.properties, which Robolectric reads from the
#     test class path to find the manifest, the resources apk and the package.
# apklibs (target/apklib/*.apklib, copied by maven-dependency-plugin) are unpacked: their
# sources go to target/apklib/src (a source root) and their res are linked like an AAR's.
# usage: android-res.sh <project.basedir> <project.build.directory> <app package>
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT missing: apt-get install aapt" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: unzip missing: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# Make an AAR's res/ readable by aapt v1 and API 29's framework-res.apk.
fix_res() { # $1 = res folder
  # API 30+ folders (values-v31, color-v31, ...) use attributes that API 29 lacks
  find "$1" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
       -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
  perl -e '
    my @files = glob("$ARGV[0]/*/*.xml"); my %macro;
    for my $f (@files) { open my $h, "<", $f or die; local $/; my $s = <$h>;
      $macro{$1} = $2 while $s =~ m{<macro name="([^"]+)">(.*?)</macro>}gs; }
    for my $f (@files) { open my $h, "<", $f or die; local $/; my $s = <$h>; close $h; my $o = $s;
      $s =~ s{\s*<macro name="[^"]+">.*?</macro>}{}gs;                  # aapt2-only <macro>
      $s =~ s{\@macro/([\w.]+)}{$macro{$1} // die "macro $1"}ge;
      $s =~ s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;    # aapt2-only <id/>
      $s =~ s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:)}{$1$2}g; # format= on android: attrs
      $s =~ s{(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;
      $s =~ s{<dimen name="([^"]+)">([-\d.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
      $s =~ s{="\@id/}{="\@+id/}g unless $f =~ m{/values[^/]*/};         # forward @id references
      $s =~ s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g; # API 31 attr
      if ($s ne $o) { open my $w, ">", $f or die; print $w $s; close $w } }' "$1"
}

explode() { # $1 = folder of *.aar, $2 = class folder to fill
  mkdir -p "$1" "$2"
  local aar d j
  for d in "$1"/*/; do [ -e "${d%/}.aar" ] || rm -rf "$d"; done   # AAR gone: drop its folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}                       # file names carry group and version: immutable
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      [ -d "$d/res" ] && fix_res "$d/res"
      touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"     # keeps the entries' own timestamps
    done
  done
  return 0
}
explode "$OUT/aar/main" "$OUT/classes"
mkdir -p "$OUT/apklib/src"
for lib in "$OUT"/apklib/*.apklib; do
  [ -e "$lib" ] || continue
  d=${lib%.apklib}
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$lib" -d "$d"
    cp -r "$d/src/." "$OUT/apklib/src/"
    touch "$d/.done"
  fi
done
explode "$OUT/aar/test" "$OUT/test-classes"

APK="$OUT/resources.ap_"; GEN="$OUT/generated-sources/aapt"; MANIFEST="$BASE/src/main/AndroidManifest.xml"
res_args=(-S "$BASE/src/main/res"); pkgs=()
for m in "$OUT"/aar/main/*/AndroidManifest.xml "$OUT"/apklib/*/AndroidManifest.xml; do
  d=${m%/AndroidManifest.xml}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res_args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n1)")
done
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

# relink only when an input is newer than the apk (keeps R.java, so javac stays incremental)
if [ ! -f "$APK" ] || [ ! -d "$GEN" ] || [ -n "$(find "$MANIFEST" "$BASE/src/main/res" "$OUT/aar/main" "$OUT/apklib" \
     ${assets:+"$BASE/src/main/assets"} -newer "$APK" -print -quit)" ]; then
  rm -rf "$GEN"; mkdir -p "$GEN"
  "$AAPT" package -f -m --auto-add-overlay \
    -M "$MANIFEST" -I "$FRAMEWORK_RES" \
    "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$GEN" -F "$APK.tmp"
  mv -f "$APK.tmp" "$APK"
fi

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
