#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs (classes into target/classes, res/ to
# aapt), makes R and the resource file that Robolectric reads with Debian's aapt, packs the face
# and eye detectors' data from Debian's opencv-data into the assets, and builds stubs/DamiMosaic.
# Arguments: the build folder (target) and the JDK's home.
set -euo pipefail
target=$1
jdk=$2
cd "$(dirname "$0")/.."
unpacked=$target/aars/unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/assets" "$target/native"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml \
   /usr/share/opencv4/haarcascades/haarcascade_eye.xml "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
g++ -std=c++17 -shared -fPIC -O2 -o "$target/native/libDamiMosaic.so" stubs/DamiMosaic/DamiMosaic.cpp \
    -I"$jdk/include" -I"$jdk/include/linux" -I/usr/include/opencv4 \
    -lopencv_objdetect -lopencv_imgcodecs -lopencv_imgproc -lopencv_core
