package lanrarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import lanrarex.customreceipt.CustomReceipt;
import lanrarex.json.Config;
import lanrarex.json.JsonReceipt;

// prints on the stand-in printer of stubs/, whose paper is target/virtual-printer.bin
public class ReceiptUsbDeviceTest {

	static final Path PAPER = Path.of("target/virtual-printer.bin");
	/**
	 * Arguments in Main's positional order. The fourth is the line length, and no logo file is
	 * given.
	 */
	static final String[] EXAMPLE = { "example/config.json", "example/template.txt", "example/receipt.json", "42",
			"example/hosttext.txt" };

	private static Config config() throws Exception {
		return new Gson().fromJson(Files.readString(Path.of(EXAMPLE[0])), Config.class);
	}

	private static byte[] example() throws Exception {
		JsonReceipt receipt = new JsonReceipt(JsonParser.parseString(Files.readString(Path.of(EXAMPLE[2]))).getAsJsonObject());
		return new CustomReceipt(42, Files.readString(Path.of(EXAMPLE[1])), Files.readString(Path.of(EXAMPLE[4])))
				.createReceipt(config(), null, receipt);
	}

	/**
	 * Deleting first means a run that never opens the pipe leaves no file, so a stale paper cannot
	 * pass the comparison.
	 */
	private static void assertPrinted(Config config, boolean asyncUsb, boolean allowBigPackets) throws Exception {
		byte[] content = example();
		Files.deleteIfExists(PAPER);
		assertTrue(ReceiptUsbDevice.printDevice(config, content, asyncUsb, allowBigPackets));
		assertArrayEquals(content, Files.readAllBytes(PAPER));
	}

	private interface Run {
		void run() throws Exception;
	}

	/**
	 * Captures System.out for one run and restores it in finally, even when the run throws.
	 */
	private static String console(Run run) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void printsInSmallPackets() throws Exception {
		assertPrinted(config(), false, false);
	}

	@Test
	public void printsInOneBigPacket() throws Exception {
		assertPrinted(config(), false, true);
	}

	@Test
	public void printsAsynchronously() throws Exception {
		// The asynchronous path reports the byte count on the console.
		assertTrue(console(() -> assertPrinted(config(), true, false)).contains("Bytes sent: " + example().length));
	}

	@Test
	public void printsOnEveryPrintDevice() throws Exception {
		Config config = config();
		// This vendor id matches no device, so only useeveryprintdevice = 1 can find the class-7
		// printer.
		config.vendorid = "1234";
		config.useeveryprintdevice = 1;
		assertPrinted(config, false, true);
	}

	@Test
	public void wrongProductIdPrintsNothing() throws Exception {
		Config config = config();
		config.productid = "0e16";
		Files.deleteIfExists(PAPER);
		assertFalse(ReceiptUsbDevice.printDevice(config, example(), false, true));
		assertFalse(Files.exists(PAPER));
	}

	@Test
	public void dumpShowsServices() throws Exception {
		assertTrue(console(() -> ReceiptUsbDevice.dump()).contains("USB Service Implementation: lanrarex stand-in"));
	}

	@Test
	public void mainPrintsTheExample() throws Exception {
		byte[] content = example();
		Files.deleteIfExists(PAPER);
		assertTrue(console(() -> Main.main(EXAMPLE)).contains(content.length + " bytes sent"));
		assertArrayEquals(content, Files.readAllBytes(PAPER));
	}

	@Test
	public void mainSimulatesTheExample() throws Exception {
		Files.deleteIfExists(PAPER);
		String out = console(() -> Main.main(new String[] { "--simulate", EXAMPLE[0], EXAMPLE[1], EXAMPLE[2], EXAMPLE[3], EXAMPLE[4] }));
		// Line width 42 is traced as 12 characters for "  2 x Coffee", plus 22 spaces, plus 8
		// characters for "7,80 EUR".
		assertTrue(out.contains("  2 x Coffee" + " ".repeat(22) + "7,80 EUR\n"));
		assertTrue(out.contains("--- copy for the host ---"));
		// Simulation prints to the console only and never opens the printer.
		assertFalse(Files.exists(PAPER));
	}
}
