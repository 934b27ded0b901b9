/*
 * Alternative build settings that hide CompilerOption, IncludeFiles, SystemObjectFiles and
 * LinkFiles from BuildConst. Every other path and option, including the tools and the derived file
 * names, is inherited unchanged. Its CompilerOption enables warnings with -Wall where BuildConst
 * suppresses them with -w.
 */
package constants;

import java.io.File;

public class BuildConst10x extends BuildConst {

    /**
     * The private constructor prevents instances, so all settings are read through the class.
     */
    private BuildConst10x()
	{
	}

	// ユーザプログラムのコンパイルに使うパラメータ
	public static String CompilerOption = "-c -g -Os -Wall -fno-exceptions -ffunction-sections -fdata-sections -mmcu=atmega168 -DF_CPU=8000000L -MMD -DUSB_VID=null -DUSB_PID=null -DARDUINO=101";
	/**
	 * These directories leave out the avr level used in BuildConst and cover five libraries. The
	 * SystemObjectFiles below also leave out hooks, abi and the numbered HardwareSerial objects,
	 * so the core archive differs as well.
	 */
	public static String[] IncludeFiles = {
		"hardware" + File.separator + "arduino" + File.separator + "cores" + File.separator + "arduino",
		"hardware" + File.separator + "arduino" + File.separator + "variants" + File.separator + "standard",
		"libraries" + File.separator + "Servo",
		"libraries" + File.separator + "Wire",
		"libraries" + File.separator + "Wire" + File.separator + "utility",
		"libraries" + File.separator + "MMA8653",
		"libraries" + File.separator + "Studuino",
		};

	//　リンキング対象のオブジェクトファイルをコンパイルしてあるものから選択するパラメータ
	public static String[] SystemObjectFiles  = {
		"build" + File.separator + "WInterrupts.c.o", 
		"build" + File.separator + "wiring.c.o", 
		"build" + File.separator + "wiring_analog.c.o", 
		"build" + File.separator + "wiring_digital.c.o", 
		"build" + File.separator + "wiring_pulse.c.o",
		"build" + File.separator + "wiring_shift.c.o", 
		"build" + File.separator + "CDC.cpp.o", 
		"build" + File.separator + "HardwareSerial.cpp.o", 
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
	
	//　リンキング対象のオブジェクトファイルをコンパイルしてあるものから選択するパラメータ
	public static String[] LinkFiles = {
		"build" + File.separator + "Servo" + File.separator + "Servo.cpp.o",
 		"build" + File.separator + "Wire" + File.separator + "Wire.cpp.o",
 		"build" + File.separator + "Wire" + File.separator + "utility" + File.separator + "twi.c.o",
 		"build" + File.separator + "MMA8653" + File.separator + "MMA8653.cpp.o",
 		"build" + File.separator + "Studuino" + File.separator + "Studuino.cpp.o"};
}
