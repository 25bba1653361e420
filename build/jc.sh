#!/bin/bash
# Developer helper: compiles the SDK sources (plus stubs and R) with javac into a private folder.
# Usage: build/jc.sh OUTDIR [extra source dirs...]  -> errors on stdout
cd "$(dirname "$0")/.."
out="$1"; shift
mkdir -p "$out"
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
srcs=$(find src/main/java/com/pelvino/tritonsdk stubs/java target/r "$@" -name '*.java' ! -name '*.*.java')
javac -nowarn -Xmaxerrs 5000 -encoding UTF-8 -d "$out" -cp "target/classes:$(cat target/cp.txt)" $srcs 2>&1
