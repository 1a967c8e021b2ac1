#!/bin/bash
# Starts the server stand-in (stubs/) and the app in its host, Robolectric, with one widget placed.
cd "$(dirname "$0")"
java stubs/DroppenServer.java 8787 stubs/places.tsv &
server=$!
trap 'kill $server' EXIT
sleep 3
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
  -Ddroppen.base_url=http://127.0.0.1:8787 -Ddroppen.key=demo_key_0123456789
