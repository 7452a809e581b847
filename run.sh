#!/usr/bin/env bash
# Builds the module and starts the host runner: ./run.sh KIND CLASS [options] [steps...]
# BUILD_DIR picks another build folder (default: target).
set -euo pipefail
cd "$(dirname "$0")"
out="${BUILD_DIR:-$PWD/target}"
if [ ! -f "$out/classpath.txt" ] || [ -n "$(find src/main stubs pom.xml -newer "$out/classpath.txt" -print -quit 2>/dev/null)" ]; then
  mvn -B -q -DskipTests -Dbuild.dir="$out" compile dependency:build-classpath -Dmdep.outputFile="$out/classpath.txt" >&2
  touch "$out/classpath.txt"
fi
exec java ${HOST_JAVA_OPTS:-} -cp "$out/classes:$(cat "$out/classpath.txt")" host.Runner "$@"
