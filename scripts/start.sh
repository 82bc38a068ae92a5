#!/usr/bin/env bash
# Starts the app as Android would, under Robolectric (its host here), against the backend
# stand-in: writes target/screens/start.png and prints the texts on screen.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/prepare.sh
bash scripts/backend.sh start
trap 'bash scripts/backend.sh stop' EXIT
mvn -B -q test-compile
mvn -B -q exec:exec
