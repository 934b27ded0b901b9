#!/usr/bin/env bash
# Stand-in for the board: an ATmega168 with its bootloader behind a Prolific USB-serial adapter.
# Usage, as root: stubs/board.sh IMAGE [--no-sync]. Runs in the foreground until stopped.
# Makes a pty linked as /dev/ttyUSB0, with the by-id link that the adapter's driver would make,
# and runs Board.java behind it; both links go away when it stops.
set -u
here=$(cd "$(dirname "$0")" && pwd)
byid=/dev/serial/by-id/usb-Prolific_Technology_Inc._USB-Serial_Controller-if00-port0
pids=()
stop() {
	kill "${pids[@]}" 2>/dev/null
	rm -f /dev/ttyUSB0 "$byid"
}
trap stop EXIT
trap exit INT TERM
socat PTY,link=/dev/ttyUSB0,raw,echo=0 EXEC:"java $here/Board.java $*" &
pids+=($!)
until [ -e /dev/ttyUSB0 ]; do sleep 0.1; done
# Keeps the pty open, so that socat goes on when avrdude closes the port.
sleep infinity < /dev/ttyUSB0 &
pids+=($!)
mkdir -p /dev/serial/by-id
ln -sfn ../../ttyUSB0 "$byid"
wait "${pids[0]}"
