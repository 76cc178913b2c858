#!/bin/sh
# Starts the launcher here on the stand-ins: the update server (stubs/update, served by Python's
# http.server on 127.0.0.1:8000), the game client and the browser (found on PATH and through
# XDG_DATA_DIRS) and the sound card (ALSA_CONFIG_PATH). The game folder is target/game.
cd "$(dirname "$0")/.." || exit 1
root=$PWD
mkdir -p target/game
ln -sf "$root/stubs/game-client.sh" 'target/game/system\l2.exe'
python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs/update >/dev/null 2>&1 &
server=$!
sleep 1
cd target/game
PATH="$PWD:$root/stubs:$PATH" XDG_DATA_DIRS="$root/stubs:${XDG_DATA_DIRS:-/usr/share}" \
    ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$root/stubs/asound.conf" \
    java -Dupdater.url=http://127.0.0.1:8000/ -jar "$root/target/updater.jar"
status=$?
kill $server
exit $status
