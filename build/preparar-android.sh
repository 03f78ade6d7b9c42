#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class paths and
# compiles the app's resources, with the AARs' own, for Robolectric. Argument: the build folder.
set -euo pipefail
dir="$1"
raiz="$(cd "$(dirname "$0")/.." && pwd)"
marco=/usr/share/android-framework-res/framework-res.apk

# Expands the jars of each AAR in $1 into the class folder $2; each AAR's contents go to $dir/aar/NAME.
expandir() {
  local origen="$1" destino="$2"
  mkdir -p "$destino"
  for aar in "$origen"/*.aar; do
    [ -e "$aar" ] || continue
    local nombre; nombre="$(basename "$aar" .aar)"
    local caja="$dir/aar/$nombre"
    if [ ! -f "$caja/.listo" ] || [ "$aar" -nt "$caja/.listo" ]; then
      rm -rf "$caja"; mkdir -p "$caja"
      unzip -qo "$aar" -d "$caja"
      touch "$caja/.listo"
    fi
    if [ ! -f "$destino/.aar-$nombre" ]; then
      for jar in "$caja"/classes.jar "$caja"/libs/*.jar; do
        [ -e "$jar" ] || continue
        unzip -qo "$jar" -d "$destino" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class'
      done
      touch "$destino/.aar-$nombre"
    fi
  done
}
expandir "$dir/aars" "$dir/classes"
expandir "$dir/aars-prueba" "$dir/test-classes"

# Resources: the app's first (they win), then each AAR's; R classes for the AARs' packages.
recursos=(-S "$raiz/src/main/res")
paquetes=()
for caja in "$dir"/aar/*/; do
  if [ -d "$caja/res" ] && [ -n "$(ls -A "$caja/res")" ]; then
    # aapt (v1) reads <item type="id"> where aapt2 also takes <id>.
    if [ ! -d "$caja/res-aapt" ]; then
      cp -r "$caja/res" "$caja/res-aapt"
      find "$caja/res-aapt" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # Its framework-res predates API 31: attributes of that level go.
      find "$caja/res-aapt" -name '*.xml' -exec sed -i -E -e '/<attr name="android:lStar"/d' -e 's#android:lStar="[^"]*"##g' {} +
    fi
    recursos+=(-S "$caja/res-aapt")
  fi
  if [ -s "$caja/R.txt" ]; then
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$caja/AndroidManifest.xml" | head -n1)")
  fi
done
gen="$dir/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
extra="$(printf '%s\n' "${paquetes[@]}" | sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$raiz/src/main/AndroidManifest.xml" "${recursos[@]}" -I "$marco" \
  --extra-packages "$extra" -J "$gen" -F "$dir/recursos.apk"
# The app's own R is the hand-written mx.com.cyvelio.android.R; drop the one made for the manifest's package.
rm -rf "$gen/mx"

# Robolectric finds the manifest and the compiled resources through this file.
conf="$dir/test-classes/com/android/tools"
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<FIN
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_resource_apk=$dir/recursos.apk
android_custom_package=mx.com.cyvelio.android
FIN
