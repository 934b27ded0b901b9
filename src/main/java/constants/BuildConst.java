/*
 * Holds the relative paths and option strings for building a user C++ file into an AVR hex image
 * and uploading it. avr-g++ compiles the file, avr-ar packs the core objects into core.a, and
 * avr-gcc links everything into an .elf. avr-objcopy then splits the .elf into .eep and .hex, and
 * avrdude writes the result. The fields are static and not final, so subclasses declare same-named
 * fields that hide these, and a caller gets the set belonging to the class it names.
 */
package constants;

import java.io.File;

public abstract class BuildConst {

	// Studuino ライブラリのファイル
	public static String LibStuduinoHeader = "libraries" + File.separator + "Studuino" + File.separator +"libdefine.h";
	public static String LibStuduinoSource = "libraries" + File.separator + "Studuino" + File.separator +"Studuino.cpp";
	/**
	 * This is the same path as the last LinkFiles entry, so the two must be changed together.
	 */
	public static String LibStuduinoObject = "build" + File.separator + "Studuino" + File.separator +"Studuino.cpp.o";
	
	
	/**
	 * Arduino のアクセスに使う パラメータ類
	 */
	// ソースコードファイル名(ユーザプログラムを保存するファイル)
	public static String ArduinoSystemPath = ".." + File.separator + "common" + File.separator + "tools" + File.separator;
	/**
	 * Relative paths ending in a separator, so a file name can be appended directly.
	 */
	public static String UserCodePath = "." + File.separator + "user" + File.separator;
	public static String SourceFile = "artecRobot.cpp";

	
	/**
	 * Arduino のコード構築に必要なファイル類とコマンド
	 */
	
	// コンパイル (系)
	// ユーザソースファイルのコンパイルに使うパラメータ
	public static String Compiler = "hardware" + File.separator + "tools" + File.separator + "avr" + File.separator + "bin" + File.separator + "avr-g++";
	/**
	 * Several flags in one space-separated string. -mmcu=atmega168 and -DF_CPU=8000000L set the
	 * target chip and an 8 MHz clock, and the chip must match LinkerOption and the -p flag in
	 * AVRDUDE_OPTION.
	 */
	public static String CompilerOption = "-c -g -Os -w -fno-exceptions -ffunction-sections -fdata-sections -fno-threadsafe-statics -MMD -mmcu=atmega168 -DF_CPU=8000000L -DARDUINO=10603 -DARDUINO_AVR_PRO -DARDUINO_ARCH_AVR";
	public static String[] IncludeFiles = {
		"hardware" + File.separator + "arduino" + File.separator + "avr" + File.separator + "cores" + File.separator + "arduino",
		"hardware" + File.separator + "arduino" + File.separator + "avr" + File.separator + "variants" + File.separator + "standard",
		"hardware" + File.separator + "arduino" + File.separator + "avr" + File.separator + "libraries" + File.separator + "Wire",
		"libraries" + File.separator + "Servo" + File.separator + "src",
		"libraries" + File.separator + "MMA8653",
		"libraries" + File.separator + "MPU6050",
		"libraries" + File.separator + "IRremoteForStuduino",
		"libraries" + File.separator + "ColorSensor",
		"libraries" + File.separator + "Studuino",
		};
	/**
	 * Derived from SourceFile when the class initializes, giving build/artecRobot.cpp.o on
	 * Unix-like systems. Assigning SourceFile later does not update this field, ElfFile, EepFile
	 * or USER_PROGRAM.
	 */
	public static String ObjectFile = "build" + File.separator + SourceFile + ".o";

	// core.a 化 (系)
	// （Arduino の機能を含むオブジェクトで構成）
	public static String[] SystemObjectFiles  = {
		"build" + File.separator + "hooks.c.o",
		"build" + File.separator + "WInterrupts.c.o", 
		"build" + File.separator + "wiring.c.o", 
		"build" + File.separator + "wiring_analog.c.o", 
		"build" + File.separator + "wiring_digital.c.o", 
		"build" + File.separator + "wiring_pulse.c.o",
		"build" + File.separator + "wiring_shift.c.o", 
		"build" + File.separator + "abi.cpp.o", 
		"build" + File.separator + "CDC.cpp.o", 
		"build" + File.separator + "HardwareSerial.cpp.o", 
		"build" + File.separator + "HardwareSerial0.cpp.o",
		"build" + File.separator + "HardwareSerial1.cpp.o",
		"build" + File.separator + "HardwareSerial2.cpp.o",
		"build" + File.separator + "HardwareSerial3.cpp.o", 
		"build" + File.separator + "HID.cpp.o", 
		"build" + File.separator + "IPAddress.cpp.o", 
		"build" + File.separator + "main.cpp.o", 
		"build" + File.separator + "new.cpp.o", 
		"build" + File.separator + "Print.cpp.o", 
		"build" + File.separator + "Stream.cpp.o",
		"build" + File.separator + "Tone.cpp.o",
		"build" + File.separator + "USBCore.cpp.o", 
		"build" + File.separator + "WMath.cpp.o", 
		"build" + File.separator + "WString.cpp.o", 
	};	
	
	public static String Archiver = "hardware" + File.separator + "tools" + File.separator + "avr" + File.separator + "bin" + File.separator + "avr-ar";
	/**
	 * avr-ar flags: r inserts with replacement, c creates the archive without a warning, and s
	 * writes an index, so rebuilding core.a replaces stale members.
	 */
	public static String ArchiverOption = "rcs";
	public static String ArchiverFile = "build" + File.separator + "core.a";
	
	
	// リンキング(系)
	public static String Linker = "hardware" + File.separator + "tools" + File.separator + "avr" + File.separator + "bin" + File.separator + "avr-gcc";
	public static String LinkerOption = "-w -Os -Wl,--gc-sections -mmcu=atmega168";
	public static String ElfFile = "build" + File.separator + SourceFile + ".elf";
	public static String[] LinkFiles = {
		"build" + File.separator + "Servo" + File.separator + "avr" + File.separator + "Servo.cpp.o",
 		"build" + File.separator + "Servo" + File.separator + "sam" + File.separator + "Servo.cpp.o",
 		"build" + File.separator + "Wire" + File.separator + "Wire.cpp.o",
 		"build" + File.separator + "Wire" + File.separator + "utility" + File.separator + "twi.c.o",
 		"build" + File.separator + "MMA8653" + File.separator + "MMA8653.cpp.o",
 		"build" + File.separator + "MPU6050" + File.separator + "I2Cdev.cpp.o",
 		"build" + File.separator + "MPU6050" + File.separator + "MPU6050.cpp.o",
 		"build" + File.separator + "IRremoteForStuduino" + File.separator + "IRremoteForStuduino.cpp.o",
 		"build" + File.separator + "ColorSensor" + File.separator + "ColorSensor.cpp.o",
 		"build" + File.separator + "Studuino" + File.separator + "Studuino.cpp.o"};
 		
	/**
	 * Holds the build directory followed by -lm, which links the math library, in one string.
	 */
	public static String LinkDirectory = "build -lm";
	
	
	
	// objcopy (系)
	public static String Objcopy = "hardware" + File.separator + "tools" + File.separator + "avr" + File.separator + "bin" + File.separator + "avr-objcopy";
	/**
	 * Copies only the .eeprom section into Intel HEX at load address 0 for EepFile; ObjcopyOption2
	 * then drops .eeprom, so USER_PROGRAM holds only the flash image.
	 */
	public static String ObjcopyOption1 = "-O ihex -j .eeprom --set-section-flags=.eeprom=alloc,load --no-change-warnings --change-section-lma .eeprom=0";
	public static String EepFile = "build" + File.separator + SourceFile + ".eep";
	public static String ObjcopyOption2 = "-O ihex -R .eeprom";
	public static String USER_PROGRAM = "build" + File.separator + SourceFile + ".hex";


	/**
	 * avrdude のコントロールに使う　パラメータ類
	 */
	public static String AVRDUDE = "hardware" + File.separator + "tools" + File.separator + "avr" + File.separator + "bin" + File.separator + "avrdude";
	public static String AVRDUDE_CONF = "hardware" + File.separator + "tools" + File.separator + "avr" + File.separator + "etc" + File.separator + "avrdude.conf";
	/**
	 * -q -q quiets output, -V skips verification, -carduino picks the Arduino bootloader protocol,
	 * -b115200 sets the baud rate, and -D skips the chip erase.
	 */
	public static String AVRDUDE_OPTION = "-q -q -V -patmega168 -carduino -b115200 -D";
		
	
	public static String ObjDump = "hardware" + File.separator + "tools" + File.separator + "avr" + File.separator + "bin" + File.separator + "avr-objdump";

}
