// Stand-in for the board: the bootloader of an ATmega168 as avrdude's -carduino programmer talks
// to it (STK500 version 1). No board is attached here; stubs/board.sh runs this behind a pty.
// Usage: java Board.java IMAGE [--no-sync]. Reads the programmer's bytes on standard input,
// answers on standard output, and writes the flash pages it receives to IMAGE, a raw binary
// image from address 0. With --no-sync it answers every sync request with 0x00, as a board
// whose bootloader isn't running.

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class Board {

	static final int INSYNC = 0x14, OK = 0x10, EOP = 0x20;

	public static void main(String[] args) throws IOException {
		boolean noSync = args.length > 1 && args[1].equals("--no-sync");
		DataInputStream in = new DataInputStream(System.in);
		OutputStream out = new FileOutputStream(FileDescriptor.out);
		RandomAccessFile image = new RandomAccessFile(args[0], "rw");
		int address = 0;
		for (int cmd; (cmd = in.read()) >= 0;) {
			byte[] reply = {};
			switch (cmd) {
			case 0x30: // get sync
				if (noSync) {
					in.readUnsignedByte();
					out.write(0);
					out.flush();
					continue;
				}
				break;
			case 0x41: // get parameter: hardware version 2, software version 4.4, others 0
				int parameter = in.readUnsignedByte();
				reply = new byte[] { (byte) (parameter == 0x80 ? 2 : parameter == 0x81 || parameter == 0x82 ? 4 : 0) };
				break;
			case 0x42: // set device: 20 bytes of device parameters
				in.readNBytes(20);
				break;
			case 0x45: // set device ext: a count, then count - 1 bytes
				in.readNBytes(in.readUnsignedByte() - 1);
				break;
			case 0x50: // enter programming mode
			case 0x51: // leave programming mode
				break;
			case 0x75: // read signature
				reply = new byte[] { 0x1e, (byte) 0x94, 0x06 };
				break;
			case 0x55: // load address: a word address, low byte first
				address = 2 * (in.readUnsignedByte() | in.readUnsignedByte() << 8);
				break;
			case 0x56: // universal: four bytes of an SPI instruction
				in.readNBytes(4);
				reply = new byte[] { 0 };
				break;
			case 0x64: { // program page: length high, low, memory type, data
				int length = in.readUnsignedShort();
				int memory = in.readUnsignedByte();
				byte[] page = in.readNBytes(length);
				if (memory == 'F') {
					image.seek(address);
					image.write(page);
				}
				break;
			}
			case 0x74: { // read page: length high, low, memory type
				int length = in.readUnsignedShort();
				int memory = in.readUnsignedByte();
				reply = new byte[length];
				Arrays.fill(reply, (byte) 0xff);
				if (memory == 'F' && address < image.length()) {
					image.seek(address);
					image.read(reply);
				}
				break;
			}
			default: // anything else is noise on the line: the bootloader waits for a command
				continue;
			}
			if (in.readUnsignedByte() != EOP) {
				continue;
			}
			out.write(INSYNC);
			out.write(reply);
			out.write(OK);
			out.flush();
		}
	}
}
