/*
 * Turns a line-based text template and receipt data into one byte array for a printer.
 * createReceipt walks the template line by line. Plain lines become TemplateLine objects whose
 * fields get widths from calcVariableSpace and are rendered through renderValue and renderField. A
 * START_key … END_key block is rendered once per entry that getLoopEntries(key) returns. The
 * config values and logo passed to createReceipt are kept in fields that renderValue reads, so
 * they apply to the call in progress. The result is wrapped in the configured init and post bytes,
 * with the optional host text placed just before the closing bytes.
 */
package lanrarex.customreceipt;

import java.util.ArrayList;
import java.util.List;

import lanrarex.genutils.GenUtils;
import lanrarex.json.Config;
import lanrarex.json.IEntry;
import lanrarex.json.IReceipt;

public class CustomReceipt {

	byte[] lf_byte = { 0x0A };
	/**
	 * Sequences that addTextSizes puts around a sized field: dsizeon before a bold-only field,
	 * dsizedouble before any wide field, and dsizeoff after either.
	 */
	byte[] dsizeon = { 27, 33, 16 };
	byte[] dsizedouble = { 27, 33, 48 };
	byte[] dsizeoff = { 27, 33, 0 };

	/**
	 * Line width in characters; on each line, the variable-width fields share whatever the fixed
	 * fields leave, and the company note is built this wide.
	 */
	private int length = 0;
	/**
	 * Template text holds one layout line per \n-separated line and is fixed for the instance; the
	 * fields below it are replaced on every createReceipt call.
	 */
	private String template = "";
	private String hosttext = "";
	private String decpoint = ",";
	private String companyInfo = "";
	private byte[] logobytes = new byte[0];
	private String currency = "";

	public CustomReceipt(int length, String template, String hosttext) {
		this.length = length;
		this.template = template;
		this.hosttext = hosttext;
	}

	/**
	 * Expects config and receipt to be non-null; a null logo becomes an empty array, so an "l"
	 * field prints nothing.
	 */
	public byte[] createReceipt(Config config, byte[] logobytes, IReceipt receipt) {

		// IN
		this.companyInfo = config.companyinfo;
		this.decpoint = config.decpoint;
		this.currency = config.currency;

		if (logobytes == null)
			this.logobytes = new byte[0];
		else
			this.logobytes = logobytes;

		// OUT
		byte[] out = new byte[0];

		// add closing line, so the real last line gets parsed too
		String templ = this.template + "\n ";

		// String.split drops trailing empty strings, so the appended space keeps a final element,
		// and that element goes through renderNormalLine like any other line.
		String[] templateLines = templ.split("\n");
		boolean eof = false;
		int i = 0;
		TemplateLine tl;

		List<String> iterationLines = null;
		String loopKey = null;
		// i is advanced both here and by the block scan below; the scan leaves i on the END_ line,
		// so the shared increment at the bottom steps past it.
		while (eof == false) {

			String aLine = templateLines[i];
			String trimmedLine = aLine.trim();

			// Example: "START_items" gives loopKey "items" and end marker "END_items". A bare
			// "START_" has nothing after the underscore, so it is skipped and the lines after it
			// render as normal lines.
			if (trimmedLine.startsWith("START_")) {
				// positions of underlying entries to be repeated
				// START_....
				int pos1 = trimmedLine.indexOf("_");
				pos1++;
				int endpos = trimmedLine.length();
				if (endpos <= pos1) {
					// no entries to be repeated, get out of here
				} else {
					loopKey = trimmedLine.substring(pos1, endpos);

					String loopUntilStr = "END_" + loopKey;

					// init list of lines
					iterationLines = new ArrayList<String>();

					boolean stop = false;
					// Collects body lines untrimmed. Inside a block only lines starting with "# "
					// are dropped, unlike "#" outside a block. A nested START_ line is kept as an
					// ordinary body line, and without the END_ marker the block runs to the end of
					// the template.
					while (stop == false) {
						i++;
						if (i >= templateLines.length) {
							stop = true; // end of template reached without END_ marker
							break;
						}

						String line = templateLines[i];
						if (line.startsWith("# ")) {

						} else if (line.trim().compareTo(loopUntilStr) == 0) {
							stop = true;
						} else {
							// add to list of lines to be repeated per entry
							iterationLines.add(line);

						}
					}
					// The block's bytes join the output at the block's own position in the
					// template.
					byte[] buffer = renderEntriesLoop(iterationLines, receipt, loopKey);
					out = GenUtils.MergeArrays(out, buffer);

				}
			} else if (aLine.startsWith("#")) {
				// ignore comment lines
			} else {
				tl = new TemplateLine(aLine);
				out = GenUtils.MergeArrays(out, renderNormalLine(tl, receipt));
			}
			i++;
			if (i >= templateLines.length) {
				eof = true;
				break;
			}
		}

		// Host text is added only when it is set and the receipt asks for it; replaceAll turns
		// each \r\n into \n and leaves a bare \r alone.
		byte[] hostbytes = new byte[0];
		if (hosttext != null) {
			if (receipt.printHostPart()) {

				// normalize line endings to \n
				String hosttextOnlySlashN = hosttext.replaceAll("(\r\n|\n)", "\n");

				hostbytes = GenUtils.str2bytes(hosttextOnlySlashN);
			}
		}

		// Final order: config.escinits, the rendered body, the host text, two GenUtils.lf_byte,
		// then config.escposts.
		return GenUtils.MergeArrays(GenUtils.int2byteArray(config.escinits),

				out, hostbytes, GenUtils.lf_byte, GenUtils.lf_byte,
				GenUtils.int2byteArray(config.escposts));
	}

	/**
	 * Renders one line outside any loop: calcVariableSpace gives the widths of the variable fields
	 * in order, and a GenUtils.lf_byte ends the line.
	 */
	private byte[] renderNormalLine(TemplateLine templateLine, IReceipt r) {
		// which fixed and which variables
		List space = templateLine.calcVariableSpace(length);

		byte[] normalFields = renderSingleContentEntry(templateLine, r, space);

		return GenUtils.MergeArrays(normalFields, GenUtils.lf_byte);
	}

	/**
	 * Every template line is parsed again for each entry. A line whose bytes are all 0x20 spaces
	 * is dropped, so an entry with empty optional values leaves no blank row. An empty byte result
	 * still prints as just GenUtils.lf_byte, and size markers from addTextSizes count as
	 * non-space, so a line that has them is kept.
	 */
	private byte[] renderEntriesLoop(List<String> templateLines, IReceipt r, String tableId) {

		byte[] out = new byte[0];

		IEntry[] results = r.getLoopEntries(tableId);
		for (int i = 0; i < results.length; i++) {
			IEntry anEntry = results[i];
			for (int lineIndex = 0; lineIndex < templateLines.size(); lineIndex++) {

				TemplateLine templateLine = new TemplateLine(templateLines.get(lineIndex));
				List space = templateLine.calcVariableSpace(length);

				byte[] linebytes = renderSingleLoopEntry(templateLine, anEntry, space);
				boolean printline = true;
				if (linebytes.length > 0) {
					printline = false;
					for (byte b : linebytes) {
						if (b != 0x20) {
							printline = true;
							break;
						}
					}
				}

				if (printline)
					out = GenUtils.MergeArrays(out, linebytes, GenUtils.lf_byte);
			}
		}
		return out;
	}

	/**
	 * Variable-width fields take their widths from space in field order through
	 * variableLengthFieldIndex; space has one entry per variable field, so the counts line up.
	 * Fixed fields get 0 and use their own length in renderField, and RAW fields skip rendering.
	 */
	private byte[] renderSingleLoopEntry(TemplateLine templateLine, IEntry anEntry, List space) {
		byte[] out = new byte[0];
		int variableLengthFieldIndex = 0;
		for (Layoutfield field : templateLine.layoutFields) {
			if (field.fieldId.compareToIgnoreCase("RAW") == 0) {
				out = GenUtils.MergeArrays(out, GenUtils.int2byteArray(field.rawbytes));
			} else if (field.isFixedLength == false) {
				out = GenUtils.MergeArrays(out,
						renderValue(field, anEntry, ((Integer) space.get(variableLengthFieldIndex)).intValue()));
				variableLengthFieldIndex++;
			} else {
				out = GenUtils.MergeArrays(out,
						renderValue(field, anEntry, 0));
			}
		}
		return out;
	}

	/**
	 * Works the same way as renderSingleLoopEntry, but values come from the receipt, so the "j"
	 * and "l" cases of the IReceipt renderValue can be reached.
	 */
	private byte[] renderSingleContentEntry(TemplateLine templateLine, IReceipt r, List space) {
		byte[] out = new byte[0];
		int variableLengthFieldIndex = 0;
		for (Layoutfield field : templateLine.layoutFields) {
			if (field.fieldId.compareToIgnoreCase("RAW") == 0) {
				out = GenUtils.MergeArrays(out, GenUtils.int2byteArray(field.rawbytes));
			} else if (field.isFixedLength == false) {
				out = GenUtils.MergeArrays(out,
						renderValue(field, r, ((Integer) space.get(variableLengthFieldIndex)).intValue()));
				variableLengthFieldIndex++;
			} else {
				out = GenUtils.MergeArrays(out,
						renderValue(field, r, 0));
			}
		}
		return out;
	}

	/**
	 * A bold-only field gets dsizeon, a wide field gets dsizedouble whether or not it is bold, and
	 * a plain field is returned unchanged.
	 */
	private byte[] addTextSizes(Layoutfield field, byte[] txt) {
		if ((field.isBold == true) && (field.isWide == false)) {
			txt = GenUtils.MergeArrays(dsizeon, txt, dsizeoff);
		} else if ((field.isBold == true) && (field.isWide == true)) {
			txt = GenUtils.MergeArrays(dsizedouble, txt, dsizeoff);
		} else if ((field.isBold == false) && (field.isWide == true)) {
			txt = GenUtils.MergeArrays(dsizedouble, txt, dsizeoff);
		}
		return txt;
	}

	/**
	 * Field ids are compared case-insensitively, so "S", which Layoutfield marks bold, is still
	 * static text. "j" and "l" skip padding and size markers entirely.
	 */
	private byte[] renderValue(Layoutfield field, IReceipt r, int variableSpace) {
		String valueStr = "";

		// FIRST case: RAW of ESC bytes
		if (field.fieldId.compareToIgnoreCase("RAW") == 0) {
			return GenUtils.int2byteArray(field.rawbytes);
		}

		// SECOND I: special case - the info line

		if (field.fieldId.compareToIgnoreCase("j") == 0) {
			// The company note is built at the full line width, whatever space calcVariableSpace
			// gave this field.
			return GenUtils.createNote(companyInfo, length, true);
		}

		// SECOND II: special case - the LOGO line

		if (field.fieldId.compareToIgnoreCase("l") == 0) {
			return logobytes;
		}

		// SECOND III: special case - {s:....}

		if (field.fieldId.compareToIgnoreCase("s") == 0) {
			valueStr += field.layoutStr;
		} else {

			// THIRD: everything else ...

			// filler field: repeat the first layout character over the variable space
			if (field.fieldId.compareToIgnoreCase("f") == 0) {
				// Filler bytes skip renderField, so no prefix or truncation applies: 12 columns of
				// space with layoutStr "-" give twelve dashes, plus any size markers.
				byte[] buffer = GenUtils.str2bytes(createStr(field.layoutStr, variableSpace));
				return addTextSizes(field, buffer);
			} else {
				// The receipt formats the value, using the decimal separator and currency that
				// createReceipt stored.
				valueStr += r.renderValueAsString(field.fieldId, decpoint, currency);
			}
		}

		byte[] buffer = renderField(field, valueStr, variableSpace);

		return addTextSizes(field, buffer);
	}

	/**
	 * Entry version of renderValue: it has no company-note or logo case, so ids "j" and "l" go to
	 * the entry's own renderValueAsString.
	 */
	private byte[] renderValue(Layoutfield field, IEntry r, int variableSpace) {
		String valueStr = "";

		// FIRST case: RAW of ESC bytes
		if (field.fieldId.compareToIgnoreCase("RAW") == 0) {
			return GenUtils.int2byteArray(field.rawbytes);
		}
		
		// SECOND: special case - {s:....}

		if (field.fieldId.compareToIgnoreCase("s") == 0) {
			valueStr += field.layoutStr;
		} else {

			// THIRD: everything else ...

			// filler field: repeat the first layout character over the variable space
			if (field.fieldId.compareToIgnoreCase("f") == 0) {
				byte[] buffer = GenUtils.str2bytes(createStr(field.layoutStr, variableSpace));
				return addTextSizes(field, buffer);
			} else {
				valueStr += r.renderValueAsString(field.fieldId, decpoint, currency);
			}
		}

		byte[] buffer = renderField(field, valueStr, variableSpace);

		return addTextSizes(field, buffer);
	}

	/**
	 * Repeats the first character of s length times. s must be non-empty or substring throws, and
	 * a length of 0 or less gives an empty string.
	 */
	private String createStr(String s, int length) {
		StringBuffer outputBuffer;
		s = s.substring(0, 1);
		outputBuffer = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			outputBuffer.append(s);
		}

		return outputBuffer.toString();
	}

	/**
	 * A non-empty prefix is joined as "prefix: value" before padding, so it shares the field's
	 * width. Fixed fields pad to field.length and variable ones to variableSpace. An alignment
	 * that is neither LEFT nor RIGHT matches no branch and gives no bytes.
	 */
	private byte[] renderField(Layoutfield field, String value, int variableSpace) 
	{
		String out = "";
		if (field.prefix.length() > 0) {
			value = field.prefix + ": " + value;
		}

		int len = field.length;
    if ((field.isFixedLength == true)
        && (field.alignment == Layoutfield.RIGHT))
    {
      out = padLeft(value, len);
    }
    else if ((field.isFixedLength == true)
        && (field.alignment == Layoutfield.LEFT)) 
    {
      out = padRight(value, len);
    } 
    else if ((field.isFixedLength == false)
        && (field.alignment == Layoutfield.LEFT)) 
    {
      out = padRight(value, variableSpace);
    }
    else if ((field.isFixedLength == false)
        && (field.alignment == Layoutfield.RIGHT)) 
    {
      out = padLeft(value, variableSpace);
    }


		byte[] bout = GenUtils.str2bytes(out);
		return bout;
	}

	/**
	 * Cuts text to at most maxLength characters; shorter text is returned whole.
	 */
	private static String getSubStr(String text, int maxLength) {
		int min = Math.min(text.length(), maxLength);
		return text.substring(0, min);
	}

	/**
	 * Left-aligns in n columns and cuts longer text: "Cola" with n=6 gives "Cola  ", while
	 * "Mineralwater" gives "Minera". Multi-line values pad each line separately and join them with
	 * 0x0A.
	 */
	private static String padRight(String s, int n) {

		String out = "";

		// an empty static text {s:} has no width
		if (n == 0) {
			return out;
		}

		// String.split drops trailing empty strings, so a value ending in \n pads one line fewer.
		String[] parts = s.split("\n");

		// special case: more than one line ?
		if (parts.length > 1) {
			for (int i = 0; i < (parts.length - 1); i++) {

				String p = getSubStr(parts[i], n);

				out += String.format("%1$-" + n + "s", p) + Character.toString((char) 0x0A);
			}
			out += String.format("%1$-" + n + "s", getSubStr(parts[parts.length - 1], n));
			return out;
		}

		out = String.format("%1$-" + n + "s", getSubStr(s, n));

		return out;
	}

	/**
	 * Right-aligns in n columns the same way, line by line and with truncation: "42" with n=5
	 * gives "   42".
	 */
	private static String padLeft(String s, int n) {
		String out = "";
		String[] parts = s.split("\n");

		// special case: more than one line ?
		if (parts.length > 1) {
			for (int i = 0; i < (parts.length - 1); i++) {
				String p = getSubStr(parts[i], n);

				out += String.format("%1$" + n + "s", p) + Character.toString((char) 0x0A);
			}
			out += String.format("%1$" + n + "s", getSubStr(parts[parts.length - 1], n));
			return out;
		}

		// otherwise: only one line
		out = String.format("%1$" + n + "s", getSubStr(s, n));
		return out;
	}

}
