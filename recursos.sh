#!/usr/bin/env bash
# Lo que hace el build de Android antes de compilar, con el aapt de Debian: las clases de cada AAR
# van a target/classes; sus recursos, los de Capacitor y los de la app se unen en un apk de recursos,
# con R para cada paquete de biblioteca; Robolectric encuentra todo por test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
paquetes=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt1 no acepta <id name="x"/>; sí <item type="id" name="x"/>.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$paquetes" \
    -F "$t/recursos.apk" -m -J "$t/generated-sources/r"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/recursos.apk
android_merged_assets=$cap/assets
android_custom_package=ar.telririx.cadete
EOF
