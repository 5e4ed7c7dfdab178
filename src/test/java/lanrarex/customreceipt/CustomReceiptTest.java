package lanrarex.customreceipt;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import lanrarex.json.Config;
import lanrarex.json.JsonReceipt;

public class CustomReceiptTest {

	static final String ESC = "\u001b";

	private static String render(String template, int length, String receipt, byte[] logo, String hosttext) throws Exception {
		Config config = new Gson().fromJson(Files.readString(Path.of("example/config.json")), Config.class);
		JsonReceipt r = new JsonReceipt(JsonParser.parseString(receipt).getAsJsonObject());
		return new String(new CustomReceipt(length, template, hosttext).createReceipt(config, logo, r), Charset.forName("IBM437"));
	}

	@Test
	public void rendersTheExample() throws Exception {
		String out = render(Files.readString(Path.of("example/template.txt")), 42,
				Files.readString(Path.of("example/receipt.json")), new byte[] { 29, 118, 48 },
				Files.readString(Path.of("example/hosttext.txt")));
		String bold = ESC + "!\u0010", wide = ESC + "!0", normal = ESC + "!\u0000";
		assertEquals(ESC + "@"
				+ ESC + "a\u0001\n"
				+ "\u001dv0\n"
				+ ESC + "a\u0000\n"
				+ " ".repeat(13) + "Lanrarex Bakery\n" + " ".repeat(8) + "Main Street 1, 12345 Town\n"
				+ "=".repeat(42) + "\n"
				+ "Receipt " + bold + "No: 4711" + normal + " ".repeat(10) + "2026-12-11 10:30\n"
				+ "-".repeat(42) + "\n"
				+ "  2 x Coffee" + " ".repeat(22) + "7,80 EUR\n"
				+ "  1 x Apple pie" + " ".repeat(19) + "4,70 EUR\n"
				+ "  without cream" + " ".repeat(27) + "\n"
				+ "-".repeat(42) + "\n"
				+ bold + "TOTAL" + normal + " ".repeat(17) + wide + " 12,50 EUR" + normal + "\n"
				+ " ".repeat(32) + "Paid: Cash\n\n"
				+ bold + normal + "\n"
				+ "--- copy for the host ---\nSignature:\n\n__________________________\n"
				+ "\n\n" + "\u001dVB\u0000", out);
	}

	@Test
	public void longFormLayouts() throws Exception {
		String out = render("{{n:links:normal:}};s:|\n{{n:rechts:normal:}}\n{{n:rrrr:normal:}}\n{{n::normal:}};s:|\nn: ;s:|;s:\n{{n:v:hoch}}", 12,
				"{\"n\": \"Tea\"}", null, null);
		assertEquals("Tea        |\n         Tea\n Tea\nTea        |\nTea        |\n" + ESC + "!\u0010Tea         " + ESC + "!\u0000\n",
				out.substring(2, out.lastIndexOf(ESC + "!\u0010")));
	}
}
