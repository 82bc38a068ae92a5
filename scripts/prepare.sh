#!/usr/bin/env bash
# Prepares what Maven can't do by itself for an Android app: the AAR libraries' classes joined
# into target/aar-classes.jar, R classes and the resources file made by Debian's aapt, and the
# config that tells Robolectric where they are. Runs again only when its inputs changed.
set -euo pipefail
cd "$(dirname "$0")/.."

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

stamp=target/prepare.stamp
if [ -f "$stamp" ] && [ -f target/aar-classes.jar ] && \
   [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer "$stamp" 2>/dev/null | head -1)" ]; then
    exit 0
fi

mkdir -p target
if [ ! -d target/aars ] || [ pom.xml -nt target/aars ]; then
    rm -rf target/aars
    mvn -B -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aars
fi

# Unzip each AAR; collect its classes and the res folders of those that have resources.
rm -rf target/aar-x target/aar-merged && mkdir -p target/aar-x target/aar-merged
res_args=()
packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar-x/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/aar-merged
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf target/aar-classes.jar target/aar-merged/META-INF
(cd target/aar-merged && jar cf ../aar-classes.jar .)

# R classes for the app and for every library package that has resources, same ids for all.
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r target/assets
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -F target/resources.ap_ -J target/generated-sources/r \
    --extra-packages "$extra"

# Robolectric's binary resource mode reads these.
mkdir -p target/test-config/com/android/tools
cat > target/test-config/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_custom_package=com.sollelia
EOF
touch "$stamp"
