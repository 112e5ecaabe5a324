#!/bin/sh
# Builds the native media libraries for the 32-bit JRE: build.sh "CC" JDK_HOME OUT_DIR
# (the build runs it with the pom's native.cc and jvm32.home).
set -e
cd "$(dirname "$0")"
mkdir -p "$3"
for lib in cdrom floppy; do
	$1 -shared -fPIC -O2 -Wall -I"$2/include" -I"$2/include/linux" \
		-o "$3/libjava${lib}wrapper.so" scsi.c $lib.c
done
