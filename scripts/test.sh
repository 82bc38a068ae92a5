#!/usr/bin/env bash
# Builds the app and runs every test under Robolectric against the backend stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/prepare.sh
bash scripts/backend.sh start
trap 'bash scripts/backend.sh stop' EXIT
mvn -B test "$@"
