#!/usr/bin/env bash
# Run by the pom in generate-sources: unpacks the AARs, puts their classes on the classpath (target/classes)
# and compiles their resources with the app's own, through Debian's aapt, into R.java and a resource apk.
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"
res=() packages=()
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}/
    if [[ ! -d $aar ]]; then
        unzip -qo "$file" -d "$aar"
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            [[ -f $jar ]] && unzip -qo "$jar" -d "$out/classes"
        done
        # aapt v1 doesn't know aapt2's top-level <id name=".."/>; <item type="id"/> means the same.
        [[ -d ${aar}res ]] && find "${aar}res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    [[ -d ${aar}res ]] && res+=(-S "${aar}res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/app-res.apk"
