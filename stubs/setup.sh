#!/usr/bin/env bash
# Installs what RUN, CALIB, the TEST commands and the board stand-in need, then builds the tools
# tree's prebuilt objects under common/tools/build: core.a from the Arduino core and the library
# objects that BuildConst10x.LinkFiles names. Run as root; safe to run again.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y --no-install-recommends arduino file netcat-openbsd socat

cd "$(dirname "$0")/common/tools"
bin=/usr/share/arduino/hardware/tools/avr/bin
core=hardware/arduino/cores/arduino
# BuildConst10x.CompilerOption and its IncludeFiles, as Main passes them.
opt="-c -g -Os -Wall -fno-exceptions -ffunction-sections -fdata-sections -mmcu=atmega168 -DF_CPU=8000000L -MMD -DUSB_VID=null -DUSB_PID=null -DARDUINO=101"
inc="-I$core -Ihardware/arduino/variants/standard -Ilibraries/Servo -Ilibraries/Wire -Ilibraries/Wire/utility -Ilibraries/MMA8653 -Ilibraries/Studuino"

# compile SOURCE OBJECT [EXTRA OPTION...]
compile() {
	local src=$1 obj=$2 cc=$bin/avr-gcc
	shift 2
	case $src in *.cpp) cc=$bin/avr-g++ ;; esac
	mkdir -p "$(dirname "$obj")"
	$cc $opt $inc "$@" "$src" -o "$obj"
}

mkdir -p build/core build/Studuino
rm -f build/core.a
for src in $core/*.c $core/*.cpp $core/wiring_pulse.S; do
	extra=()
	case ${src##*/} in
		abi.cpp|new.cpp) extra=(-std=gnu++11) ;;
		WString.cpp) extra=(-DDECIMAL_DIG=__DECIMAL_DIG__) ;;
	esac
	compile "$src" "build/core/${src##*/}.o" "${extra[@]}"
done
$bin/avr-ar rcs build/core.a build/core/*.o
compile libraries/Servo/Servo.cpp build/Servo/Servo.cpp.o
compile libraries/Wire/Wire.cpp build/Wire/Wire.cpp.o
compile libraries/Wire/utility/twi.c build/Wire/utility/twi.c.o
compile libraries/MMA8653/MMA8653.cpp build/MMA8653/MMA8653.cpp.o
