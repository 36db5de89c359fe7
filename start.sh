#!/usr/bin/env bash
# Builds the plug-in jars and starts ImageJ with them (and what they run on) in its plugins folder.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mkdir -p target/imagej/macros
exec java -jar target/imagej/ij.jar -ijpath target/imagej "$@"
