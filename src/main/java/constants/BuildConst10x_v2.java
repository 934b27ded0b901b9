/*
 * Uses the same compiler option and include layout as BuildConst10x, and adds the MPU6050,
 * IRremoteForStuduino and ColorSensor libraries to the include and link lists. It hides only
 * CompilerOption, IncludeFiles and LinkFiles. Its SystemObjectFiles therefore resolves to the
 * BuildConst list, including hooks, abi and HardwareSerial0 to 3, rather than the shorter
 * BuildConst10x list.
 */
package constants;

import java.io.File;

/**
 * Unlike BuildConst10x, it has no private constructor, though all its settings are static.
 */
public class BuildConst10x_v2 extends BuildConst {

	// ユーザプログラムのコンパイルに使うパラメータ
	public static String CompilerOption = "-c -g -Os -Wall -fno-exceptions -ffunction-sections -fdata-sections -mmcu=atmega168 -DF_CPU=8000000L -MMD -DUSB_VID=null -DUSB_PID=null -DARDUINO=101";
	/**
	 * Each library directory here needs matching objects in LinkFiles below, as the three added
	 * libraries show.
	 */
	public static String[] IncludeFiles = {
		"hardware" + File.separator + "arduino" + File.separator + "cores" + File.separator + "arduino",
		"hardware" + File.separator + "arduino" + File.separator + "variants" + File.separator + "standard",
		"libraries" + File.separator + "Servo",
		"libraries" + File.separator + "Wire",
		"libraries" + File.separator + "Wire" + File.separator + "utility",
		"libraries" + File.separator + "MMA8653",
		"libraries" + File.separator + "MPU6050",
		"libraries" + File.separator + "IRremoteForStuduino",
		"libraries" + File.separator + "ColorSensor",
		"libraries" + File.separator + "Studuino",
		};

	//　リンキング対象のオブジェクトファイルをコンパイルしてあるものから選択するパラメータ
	public static String[] LinkFiles = {
		"build" + File.separator + "Servo" + File.separator + "Servo.cpp.o",
 		"build" + File.separator + "Wire" + File.separator + "Wire.cpp.o",
 		"build" + File.separator + "Wire" + File.separator + "utility" + File.separator + "twi.c.o",
 		"build" + File.separator + "MMA8653" + File.separator + "MMA8653.cpp.o",
 		"build" + File.separator + "MPU6050" + File.separator + "I2Cdev.cpp.o",
 		"build" + File.separator + "MPU6050" + File.separator + "MPU6050.cpp.o",
 		"build" + File.separator + "IRremoteForStuduino" + File.separator + "IRremoteForStuduino.cpp.o",
 		"build" + File.separator + "ColorSensor" + File.separator + "ColorSensor.cpp.o",
 		"build" + File.separator + "Studuino" + File.separator + "Studuino.cpp.o"};
 		
}
