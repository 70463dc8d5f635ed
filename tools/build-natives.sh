#!/usr/bin/env bash
# Builds the stand-ins for the ID-card reader's native libraries (stubs/native/*.c) with gcc for this
# machine, into $OUT (put on java.library.path by surefire).
set -euo pipefail
: "${SRC:?}" "${OUT:?}"
command -v gcc >/dev/null || { echo "gcc not found: apt-get install -y gcc" >&2; exit 1; }
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$OUT"
for c in "$SRC"/*.c; do
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$OUT/lib$name.so" "$c"
done
