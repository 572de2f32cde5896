#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: this unzips the classes of
# the AARs that maven-dependency-plugin copied (target/aar/main for the app, target/aar/test for
# the tests) and has Debian's aapt make R and the resource package from the app's resources and
# the AARs' ones. It also writes the test config through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/aar-test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar) d=$t/aar-x/$(basename "$(dirname "$aar")")-$n
  case $aar in
    */main/*) out=$t/classes ;;
    *) [ -e "$t/aar/main/$n.aar" ] && continue; out=$t/aar-test-classes ;;
  esac
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [ "$out" = $t/classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 1 does not know the short form <id name="x"/> of newer AARs.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk --non-constant-id \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/aar-test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=edu.pm.marconi_mangano_noticeapp
END
