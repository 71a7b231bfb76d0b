#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the aars that maven-dependency-plugin copied to target/aar-files,
# puts their classes.jar (and libs/*.jar) into target/classes, and runs Debian's aapt over src/main/res plus
# the aars' res: it writes the R classes of the app and of every library package to target/generated-sources/r
# and the resource apk that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() packages=()
for f in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d $t/classes; done
    # Debian's aapt reads <item type="id"> but not the newer <id> tag in the aars' values
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
    # material's time picker layouts need constraintlayout, whose res aapt can't read; nothing here opens them
    [ -d "$d/res" ] && grep -rlE 'layout_constraint|barrierDirection|material_clock_period' "$d"/res/layout* 2>/dev/null | xargs -r rm || true
    # stripe's layouts name ids (@id/) before the layout that declares them; declare them where named
    case "$(basename "$f")" in stripe-android-*) sed -i 's|"@id/|"@+id/|g' "$d"/res/layout/*.xml;; esac
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." $t/aar/assets/  # merged assets (libphonenumber's metadata), packed by aapt -A
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# R.font.nunito, the app's typeface: a plain TrueType font from Debian's fonts-dejavu-core stands in for it
mkdir -p $t/generated-res/font && cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf $t/generated-res/font/nunito.ttf
extra=$(IFS=:; echo "com.fenretia:com.facebook:${packages[*]}")  # packages whose R the code names
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -S $t/generated-res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ -A $t/aar/assets \
  --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/aar/assets
android_custom_package=com.ordertiger
PROPS
