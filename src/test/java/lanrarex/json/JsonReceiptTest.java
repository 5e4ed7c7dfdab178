/*
 * Checks JsonReceipt's value rules: case-insensitive keys, plain integers, amounts with scale,
 * decimal point and currency, empty text for null or missing fields, table entries and a default
 * host-part flag.
 */
package lanrarex.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.google.gson.JsonParser;

public class JsonReceiptTest {

	@Test
	public void valueRules() {
		JsonReceipt r = new JsonReceipt(JsonParser.parseString(
				"{\"Name\": \"Tea\", \"q\": 2, \"p\": 7.8, \"e\": null, \"T\": [{\"n\": \"a\"}, {\"n\": \"b\"}]}").getAsJsonObject());
		assertEquals("Tea", r.renderValueAsString("NAME", ",", "EUR"));
		// The number 2 has no decimal point, so it is not treated as an amount and gets no
		// currency.
		assertEquals("2", r.renderValueAsString("q", ",", "EUR"));
		// 7.8 is set to scale 2, giving 7.80, then "." becomes "," and " EUR" is appended.
		assertEquals("7,80 EUR", r.renderValueAsString("p", ",", "EUR"));
		assertEquals("7.80", r.renderValueAsString("p", ".", ""));
		assertEquals("", r.renderValueAsString("e", ",", "EUR"));
		assertEquals("", r.renderValueAsString("x", ",", "EUR"));
		// "t" finds key "T", and entry 1 of the table is {"n": "b"}.
		assertEquals("b", r.getLoopEntries("t")[1].renderValueAsString("N", ",", ""));
		assertEquals(0, r.getLoopEntries("X").length);
		// With no printhostpart key the result is false.
		assertFalse(r.printHostPart());
	}
}
