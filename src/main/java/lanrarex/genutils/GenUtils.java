/*
 * Static helpers that build ESC/POS byte output: joining byte arrays, encoding text in code page
 * 437, packing int lists into bytes and wrapping notes.
 */
package lanrarex.genutils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class GenUtils {

	public static final byte[] lf_byte = { 0x0A };

	// the ESC/POS default character table
	private static final Charset CP437 = Charset.forName("IBM437");

	/**
	 * Sums all lengths first so the output is allocated once, then copies the arrays in argument
	 * order.
	 */
	public static byte[] MergeArrays(byte[]... arrays) {
		int len = 0;
		for (byte[] array : arrays) {
			len += array.length;
		}
		byte[] out = new byte[len];
		int pos = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, out, pos, array.length);
			pos += array.length;
		}
		return out;
	}

	public static byte[] str2bytes(String str) {
		return str.getBytes(CP437);
	}

	// values 0...255, one byte each
	public static byte[] int2byteArray(int[] values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Only the low 8 bits are kept, so 255 becomes -1 and 256 becomes 0.
			out[i] = (byte) values[i];
		}
		return out;
	}

	// the text's lines cut to length, centered if wanted, joined by LF
	public static byte[] createNote(String text, int length, boolean center) {
		List<String> pieces = new ArrayList<String>();
		// String.split drops trailing empty lines, so a final newline adds no empty piece.
		for (String line : text.split("\r?\n")) {
			int start = 0;
			// The do-while gives an empty line one empty piece, keeping blank lines in the note.
			do {
				String piece = line.substring(start, Math.min(line.length(), start + length));
				if (center) {
					// Pads only on the left. For length 10, "Tea" gets (10-3)/2 = 3 spaces.
					piece = " ".repeat((length - piece.length()) / 2) + piece;
				}
				pieces.add(piece);
				start += length;
			} while (start < line.length());
		}
		return str2bytes(String.join("\n", pieces));
	}
}
