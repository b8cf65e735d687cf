#!/bin/sh
# Builds the native stand-ins libPersianTTS.so and libGataResample.so into the given directory.
# Needs gcc, a JDK, libespeak-ng-dev and libsamplerate0-dev.
set -e
out=${1:?usage: build.sh <output dir>}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
CFLAGS="-shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
gcc $CFLAGS -o "$out/libPersianTTS.so" "$here/persiantts.c" -lespeak-ng -lpthread
gcc $CFLAGS -o "$out/libGataResample.so" "$here/gataresample.c" -lsamplerate
