#!/usr/bin/env bash
# Starts the program: the replacement server over the album folder, MainActivity under Robolectric with the
# Flutter stand-in, and the Dart side's part played from a script (see stubs/runner/startrunner/StartScript.kt).
#   ./start.sh <script> [maven options, e.g. -Dalbums=<dir>]
# Relative paths (the script, the album folder, shot files) are taken from the repo root.
set -e
[ $# -ge 1 ] || { echo "usage: ./start.sh <script> [maven options]" >&2; exit 2; }
cd "$(dirname "$0")"
script="$1"
shift
mvn -B -q test -Dtest=StartScript -Dsurefire.failIfNoSpecifiedTests=false -Dscript="$script" "$@"
