#!/usr/bin/env bash
# Starts the app in the emulator's window (under Xvfb when there is no display), with the upload
# server stand-in running on port 80 of this machine.
#   ./start.sh                       start the app from the phone's menu
#   ./start.sh file:///c:/photos/a.jpg   start it as another app's share target for that media
# The phone's folder is ./phone (PHONE_HOME), the stand-in's ./server-data (SERVER_DATA).
set -e
cd "$(dirname "$0")"
[ -f target/midlet.jad ] || mvn -B -q package -DskipTests
PHONE_HOME=${PHONE_HOME:-$PWD/phone}
SERVER_DATA=${SERVER_DATA:-$PWD/server-data}
FS=$PHONE_HOME/.microemulator/filesystem
mkdir -p "$FS/c:/photos" "$FS/c:/videos" "$FS/e:/dcim"
EMU=$HOME/.m2/repository/org/microemu
CP=$EMU/microemulator/2.0.4/microemulator-2.0.4.jar:$EMU/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar:target/midlet-1.0-stubs.jar
java -cp target/midlet-1.0-stubs.jar stubs.server.UploadServer --port 80 --data "$SERVER_DATA" &
trap "kill $!" EXIT
RUN="java -Duser.home=$PHONE_HOME ${1:+-Dshare.url=$1} -cp $CP stubs.Launcher
     --impl org.microemu.cldc.file.FileSystem file://$PWD/target/midlet.jad"
if [ -n "$DISPLAY" ]; then $RUN; else xvfb-run -a -s "-screen 0 800x700x24" $RUN; fi
