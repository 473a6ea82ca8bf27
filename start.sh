#!/bin/bash
# The start (README "Start"): builds the app and its tests quietly, then runs start.Main, which
# starts the stand-in servers, launches the app under Robolectric and reads commands on stdin.
set -e
cd "$(dirname "$0")"
log=$(mktemp)
trap 'rm -f "$log"' EXIT
build() { mvn -B -q "$@" </dev/null >"$log" 2>&1 || { cat "$log" >&2; exit 1; }; }
# `bash start.sh second`: a second phone on the first start's build and stand-in servers
if [ "$1" != second ]; then
	build test-compile
	if [ ! -s target/start-classpath.txt ] || [ pom.xml -nt target/start-classpath.txt ]; then
		build dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt
	fi
fi
# stderr without Robolectric's notes (SDKs this JDK can't run, a broadcast no receiver has
# yet), the resource loader's "Invalid ID" lines and the native renderer's note on each clip
# operation it can't do (the lyric view's)
java -Djdk.net.hosts.file=stubs/standin/hosts -Drobolectric.usePreinstrumentedJars=false -Dorg.robolectric.packagesToNotAcquire=org.apache.http. \
	-cp "target/test-classes:target/classes:target/androidx-monitor/classes.jar:$(cat target/start-classpath.txt)" \
	start.Main "$@" 2> >(grep --line-buffered -v -e '^Invalid ID 0x00000000\.$' -e '^\[Robolectric\] WARN: Android SDK .* requires Java' \
	-e '^Intent = Intent {.*}; Matching wrappers: \[\]$' -e ' W HWUI *: Ignoring unsupported clip operation ' >&2)
