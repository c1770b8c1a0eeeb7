#!/usr/bin/env bash
# Builds the impersonation stand-in (impersonate.c) and puts it, under both names Impersonate looks
# for, into target/impersonate/ beside a copy of target/ipcclient.jar; run `mvn -B package` first.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/impersonate
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
	-o target/impersonate/JniCplus64.dll stubs/impersonate.c
cp target/impersonate/JniCplus64.dll target/impersonate/jnicplus32.dll
cp target/ipcclient.jar target/impersonate/
