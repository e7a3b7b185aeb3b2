#!/usr/bin/env bash
# Starts one phone: the game in MicroEmulator, 240x320, with its JSR-75 file system and BlueCove's
# emulated Bluetooth. Run it again while a phone runs and a second phone starts beside it.
set -e
cd "$(dirname "$0")"
[ -f target/BadTanks.jar ] || mvn -q package -DskipTests
cp="target/BadTanks-stubs.jar:$(cat target/host.classpath)"
# The emulated radio that joins the phones of this machine, started when none runs.
if ! (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null; then
    nohup java -cp "$cp" com.intel.bluetooth.emu.EmuServer >target/emuserver.log 2>&1 &
    sleep 3
fi
# Each phone keeps its record stores and files in phones/N; the first one not in use is taken.
n=1
while :; do
    home="$PWD/phones/$n"
    mkdir -p "$home/.microemulator/filesystem/c:/other"
    exec 9>"$home/lock"
    flock -n 9 && break
    n=$((n + 1))
done
echo "phone $n"
exec java -Duser.home="$home" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -cp "$cp" \
    org.microemu.app.Main --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem \
    --appclasspath target/BadTanks.jar MyGame.Midlet
