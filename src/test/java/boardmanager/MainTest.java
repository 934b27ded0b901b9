/*
 * End-to-end tests that run the program's Main on a thread, read the TCP port it writes to the
 * port file as a four-byte int, and send one ASCII command per connection, collecting reply lines.
 * One server started in startServer serves most tests and is stopped with FINISH in stopServer.
 * Some tests start a second Main, which rewrites the port file, so readPort must follow each
 * startMain. Tests that need a board call board() to launch a script and wait for its serial link,
 * and putBack restores the sketch and ends that script after each test.
 */
package boardmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the program as the desktop tool does: Main runs with stubs/app as its working folder
 * (Surefire's workingDirectory), each command goes over its own connection to the port read from
 * portNumber.info, and the board is the stand-in stubs/board.sh. Needs root and stubs/setup.sh.
 */
class MainTest
{
	static final Path SKETCH = Paths.get("user", "artecRobot.cpp");
	static final Path BY_ID = Paths.get("/dev/serial/by-id/usb-Prolific_Technology_Inc._USB-Serial_Controller-if00-port0");
	static final Path STUDUINO_OBJECT = Paths.get("../common/tools/build/Studuino/Studuino.cpp.o");
	static final String BUILT_HEX = "../common/tools/build/artecRobot.cpp.hex";
	/**
	 * Reply of a command that reached the board: the port name, a number and FINISH, the first two
	 * ending in semicolons.
	 */
	static final List<String> ON_BOARD = List.of("/dev/ttyUSB0;", "15;", "FINISH");
	/**
	 * The sketch's bytes as found before any test, so putBack can restore them after tests that
	 * overwrite the sketch.
	 */
	static byte[] sketch;
	static Thread server;
	static int port;
	/**
	 * Set only by board(); JUnit makes a new instance per test by default, so it stays null in
	 * tests without a board and putBack skips the cleanup.
	 */
	Process board;
	Path image;

	@BeforeAll
	static void startServer() throws Exception
	{
		sketch = Files.readAllBytes(SKETCH);
		server = startMain();
		// startMain returns only once the port file holds at least four bytes, so readInt here
		// does not hit end of file.
		port = readPort();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		send(port, "FINISH");
		// Waits at most ten seconds and does not fail if the thread is still running.
		server.join(10000);
	}

	@AfterEach
	void putBack() throws Exception
	{
		Files.write(SKETCH, sketch);
		if(board != null)
		{
			board.destroy();
			board.waitFor();
			Files.delete(image);
		}
	}

	@Test
	void startWritesThePortItAcceptsOnAndPrebuildsTheLibrary() throws Exception
	{
		// Deleting the object file lets the assertion below show that the newly started Main built
		// it again.
		Files.deleteIfExists(STUDUINO_OBJECT);
		Thread second = startMain();
		int secondPort = readPort();
		// Only the third line is checked, since the port line depends on whether a board is
		// attached.
		assertEquals("FINISH", send(secondPort, "RESET").get(2));
		assertTrue(Files.exists(STUDUINO_OBJECT));
		send(secondPort, "FINISH");
		second.join(10000);
	}

	@Test
	void resetAnswersTheBoardsPort() throws Exception
	{
		board();
		assertEquals(ON_BOARD, send(port, "RESET"));
	}

	@Test
	void runBuildsTheSketchAndWritesItToTheBoard() throws Exception
	{
		board();
		Files.deleteIfExists(Paths.get(BUILT_HEX));
		Files.writeString(SKETCH, "#include \"Arduino.h\"\nvoid setup() { pinMode(12, OUTPUT); }\nvoid loop() { digitalWrite(12, millis() / 250 % 2); }\n");
		assertEquals(ON_BOARD, send(port, "RUN"));
		assertWritten(BUILT_HEX);
	}

	@Test
	void calibWritesTheCalibrationFirmware() throws Exception
	{
		board();
		assertEquals(ON_BOARD, send(port, "CALIB"));
		assertWritten("etc/ar.cpp.hex");
	}

	@Test
	void eachTestCommandWritesItsOwnFirmware() throws Exception
	{
		board();
		// Each pair is a command and its hex file under etc/; the same image is rewritten by each
		// command and checked before the next.
		String[][] commands = {{"TESTA", "ar.cpp.hex_ACC"}, {"TEST", "ar.cpp.hex"}, {"TESTG", "ar.cpp.hex_GYRO"},
			{"TESTC", "ar.cpp.hex_COLOR"}, {"TESTI", "ar.cpp.hex_IRREMOTE"}};
		for(String[] command : commands)
		{
			assertEquals(ON_BOARD, send(port, command[0]), command[0]);
			assertWritten("etc/" + command[1]);
		}
	}

	@Test
	void breakEndsTheConnectionAndTheNextClientIsServed() throws Exception
	{
		try(Socket s = new Socket("127.0.0.1", port))
		{
			s.setSoTimeout(10000);
			s.getOutputStream().write("BREAK".getBytes(StandardCharsets.US_ASCII));
			// A read of -1 means the server closed the connection; the ten-second timeout turns a
			// hang into a failure.
			assertEquals(-1, s.getInputStream().read());
		}
		// A later command still answering shows the server went back to accepting clients.
		assertEquals("FINISH", send(port, "RESET").get(2));
	}

	@Test
	void finishAcknowledgesAndStopsTheServer() throws Exception
	{
		Thread second = startMain();
		assertEquals(List.of("ACK"), send(readPort(), "FINISH"));
		second.join(10000);
		assertFalse(second.isAlive());
	}

	@Test
	void prebuildCompilesTheStuduinoLibrary() throws Exception
	{
		Files.deleteIfExists(STUDUINO_OBJECT);
		assertEquals(1, Main.prebuildStuduinoLibrary());
		assertTrue(Files.exists(STUDUINO_OBJECT));
	}

	@Test
	void testPortManPrintsThePort() throws Exception
	{
		board();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush so everything printed reaches the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try
		{
			TestPortMan.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("Port Name: /dev/ttyUSB0", printed.toString().trim());
	}

	@Test
	void portManager2KeepsThePortWhileItIsEnumerated() throws Exception
	{
		board();
		PortManager2 ports = new PortManager2();
		assertEquals("/dev/ttyUSB0", ports.getStuduinoPort());
		// Without the by-id link a new search would find "/dev/"; the port itself is still there.
		Files.delete(BY_ID);
		assertEquals("/dev/ttyUSB0", ports.getStuduinoPort());
	}

	@Test
	void buildErrorsAnswerTheirNumbers() throws Exception
	{
		// Snapshot of existing logs, so the one new log written by the failed build can be found
		// by difference.
		Set<Path> logs = compileLogs();
		Files.writeString(SKETCH, "void setup() { undeclaredName = 1; }\nvoid loop() {}\n");
		assertEquals(List.of("ERR;", "17;", "FINISH"), send(port, "RUN"));
		Set<Path> written = compileLogs();
		written.removeAll(logs);
		assertEquals(1, written.size());
		assertTrue(Files.readString(written.iterator().next()).contains("undeclaredName"));

		// Far more error text than a pipe holds: the build must still answer.
		StringBuilder many = new StringBuilder("void setup() {\n");
		// Three thousand undeclared names, each giving its own error line.
		for(int i = 0; i < 3000; i++)
		{
			many.append("undeclaredName").append(i).append(" = 1;\n");
		}
		Files.writeString(SKETCH, many + "}\nvoid loop() {}\n");
		assertEquals(List.of("ERR;", "17;", "FINISH"), send(port, "RUN"));

		Files.writeString(SKETCH, "void setup() { int x = ; }\nvoid loop() {}\n");
		assertEquals(List.of("ERR;", "18;", "FINISH"), send(port, "RUN"));

		// 16,080 bytes of .text and .data: over MAXPROGRAMSIZE (15,872), under the 16 KiB flash.
		Files.writeString(SKETCH, "#include \"Arduino.h\"\nconst uint8_t table[13700] PROGMEM = {1};\nvoid setup() {}\n"
			+ "void loop() { for (unsigned int i = 0; i < sizeof(table); i++) analogWrite(9, pgm_read_byte(&table[i])); }\n");
		assertEquals(List.of("ERR;", "8;", "FINISH"), send(port, "RUN"));
		// Removes only the logs this test created, leaving those present before it.
		for(Path log : compileLogs())
		{
			if(!logs.contains(log))
			{
				Files.delete(log);
			}
		}
	}

	@Test
	void boardErrorsAnswerTheirNumbers() throws Exception
	{
		// No board is running here, so RESET finds no port.
		assertEquals(List.of("/dev/;", "8;", "FINISH"), send(port, "RESET"));
		// avrdude can't open the port and exits with 1, which no message check catches.
		assertEquals(List.of("ERR;", "5;", "FINISH"), send(port, "CALIB"));
		// With this option the board script answers every sync request with 0x00.
		board("--no-sync");
		assertEquals(List.of("ERR;", "3;", "FINISH"), send(port, "CALIB"));
	}

	/**
	 * Starts the board stand-in with a new image, and waits for its by-id link.
	 */
	void board(String... options) throws Exception
	{
		image = Files.createTempFile("board", ".bin");
		List<String> command = new ArrayList<String>(List.of("../board.sh", image.toString()));
		command.addAll(Arrays.asList(options));
		// Removing a stale link makes the wait below see only the link of the newly started board.
		Files.deleteIfExists(BY_ID);
		board = new ProcessBuilder(command).inheritIO().start();
		// NOFOLLOW_LINKS makes the link count as present as soon as it exists, whatever its
		// target.
		while(!Files.exists(BY_ID, LinkOption.NOFOLLOW_LINKS))
		{
			Thread.sleep(50);
		}
	}

	/**
	 * The board's image starts with the bytes of the Intel HEX file.
	 */
	void assertWritten(String hex) throws Exception
	{
		Path bin = Files.createTempFile("hex", ".bin");
		// Turns the Intel HEX file into raw bytes; a nonzero exit fails the assertion below.
		Process objcopy = new ProcessBuilder("/usr/share/arduino/hardware/tools/avr/bin/avr-objcopy", "-I", "ihex", "-O", "binary", hex, bin.toString()).inheritIO().start();
		assertEquals(0, objcopy.waitFor());
		byte[] expected = Files.readAllBytes(bin);
		Files.delete(bin);
		// Only the image's first bytes are compared; if the image is shorter, copyOf pads it with
		// zeros. For a hex of 1,000 bytes, image bytes 0 to 999 must match.
		assertArrayEquals(expected, Arrays.copyOf(Files.readAllBytes(image), expected.length), hex);
	}

	static Thread startMain() throws Exception
	{
		// A relative path, resolved against Main's working folder.
		Path portFile = Paths.get(Main.portNumber);
		Files.deleteIfExists(portFile);
		Thread main = new Thread(() -> {
			try
			{
				Main.main(new String[0]);
			}
			catch(IOException e)
			{
				// A Runnable cannot throw checked exceptions, so the IOException is wrapped and
				// ends the thread.
				throw new UncheckedIOException(e);
			}
		});
		main.start();
		// Waits for the whole four-byte int, not just the file, so readPort never reads a partial
		// write.
		while(!Files.exists(portFile) || Files.size(portFile) < 4)
		{
			Thread.sleep(50);
		}
		return main;
	}

	static int readPort() throws IOException
	{
		try(DataInputStream in = new DataInputStream(new FileInputStream(Main.portNumber)))
		{
			return in.readInt();
		}
	}

	/**
	 * Sends one command on a new connection and reads the reply up to FINISH or ACK.
	 */
	static List<String> send(int port, String command) throws IOException
	{
		try(Socket s = new Socket("127.0.0.1", port))
		{
			// Long enough for a build to finish; a reply that never comes fails with a timeout
			// instead of hanging.
			s.setSoTimeout(120000);
			s.getOutputStream().write(command.getBytes(StandardCharsets.US_ASCII));
			BufferedReader reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			List<String> lines = new ArrayList<String>();
			// Stops at FINISH or ACK without waiting for the server to close, or at end of stream
			// if it closes first.
			for(String line; (line = reply.readLine()) != null;)
			{
				lines.add(line);
				if(line.equals("FINISH") || line.equals("ACK"))
				{
					break;
				}
			}
			return lines;
		}
	}

	static Set<Path> compileLogs() throws IOException
	{
		try(Stream<Path> files = Files.list(Paths.get(".")))
		{
			// Keeps files named like 1234_5_6_7_8_9: four digits, then five groups of digits each
			// after an underscore.
			return files.filter(f -> f.getFileName().toString().matches("\\d{4}(_\\d+){5}")).collect(Collectors.toSet());
		}
	}
}
