#!/bin/bash
# Build step (run by the pom in generate-sources): compiles the stand-in for the native blurinfo
# library (stubs/native/blurinfo.c) with gcc for this machine into <target>/native/libblurinfo.so,
# which the tests find on java.library.path. Needs gcc and libjpeg-dev.
set -euo pipefail
target="$1"; javahome="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
# ${java.home} is the JDK root on Java 9+, its jre/ subfolder on Java 8.
inc="$javahome/include"; [ -f "$inc/jni.h" ] || inc="$javahome/../include"
mkdir -p "$target/native"
gcc -O2 -Wall -shared -fPIC -I"$inc" -I"$inc/linux" \
  -o "$target/native/libblurinfo.so" "$root/stubs/native/blurinfo.c" -ljpeg
