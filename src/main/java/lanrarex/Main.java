/*
 * Command-line entry that turns a receipt JSON into printer bytes and sends them to a USB printer
 * or to the console. Flags may come in any position and every other argument is collected as a
 * positional file argument. The config is read with Gson, the template and receipt are rendered by
 * CustomReceipt, and the result goes to ReceiptUsbDevice for a simulated or a real print.
 */
package lanrarex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import lanrarex.customreceipt.CustomReceipt;
import lanrarex.json.Config;
import lanrarex.json.JsonReceipt;

public class Main {

	static final String USAGE = "usage: lanrarex [--async] [--bigpackets] [--simulate] <config.json> <template.txt> <receipt.json> <length> [hosttext.txt] [logo.bin]\n"
			+ "       lanrarex --dump";

	public static void main(String[] args) throws Exception {
		boolean asyncUsb = false;
		boolean allowBigPackets = false;
		boolean simulate = false;
		List<String> files = new ArrayList<String>();
		for (String arg : args) {
			if (arg.equals("--async")) {
				asyncUsb = true;
			} else if (arg.equals("--bigpackets")) {
				allowBigPackets = true;
			} else if (arg.equals("--simulate")) {
				simulate = true;
			} else if (arg.equals("--dump")) {
				// --dump ends the run at once, even if files or other flags follow it.
				ReceiptUsbDevice.dump();
				return;
			} else {
				files.add(arg);
			}
		}
		// Fewer than four positional arguments exit with code 2. Host text and logo are optional.
		if (files.size() < 4) {
			System.err.println(USAGE);
			System.exit(2);
		}

		Config config = new Gson().fromJson(Files.readString(Path.of(files.get(0))), Config.class);
		String template = Files.readString(Path.of(files.get(1)));
		JsonReceipt receipt = new JsonReceipt(JsonParser.parseString(Files.readString(Path.of(files.get(2)))).getAsJsonObject());
		// A length that is not an integer throws NumberFormatException.
		int length = Integer.parseInt(files.get(3));
		String hosttext = files.size() > 4 ? Files.readString(Path.of(files.get(4))) : null;
		byte[] logobytes = files.size() > 5 ? Files.readAllBytes(Path.of(files.get(5))) : null;

		byte[] content = new CustomReceipt(length, template, hosttext).createReceipt(config, logobytes, receipt);

		if (simulate) {
			ReceiptUsbDevice.simulatePrint(content);
		} else if (!ReceiptUsbDevice.printDevice(config, content, asyncUsb, allowBigPackets)) {
			System.exit(1);
		}
	}
}
