/*
 * Splits a template line into Layoutfield objects and shares the line width among the
 * variable-width ones. calcVariableSpace returns one width per variable field in field order, and
 * CustomReceipt's render methods take those widths by index.
 */
package lanrarex.customreceipt;

import java.util.ArrayList;
import java.util.List;

public class TemplateLine {

    Layoutfield[] layoutFields = new Layoutfield[0];

    public TemplateLine(String templateLine) {
        // Empty pieces, as from ";;" or a trailing ";", are skipped; since ';' always separates
        // fields, no field text can contain one.
        String[] parts = templateLine.split(";");

        List<Layoutfield> fields = new ArrayList<Layoutfield>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                fields.add(new Layoutfield(parts[i]));
            }
        }
        this.layoutFields = new Layoutfield[fields.size()];
        fields.toArray(this.layoutFields);
    }

    /**
     * Sums plength over the fixed fields; RAW fields add 0.
     */
    private int getSumFixedLength() {
        int fixedLengths = 0;
        Layoutfield field;
        for (int i = 0; i < this.layoutFields.length; i++) {
            field = this.layoutFields[i];
            if (field.isFixedLength) {
                fixedLengths += field.plength;
            }
        }
        return fixedLengths;
    }

    private int getCountOfVariableLengthFieldsIgnoreWide() {
        int count = 0;
        Layoutfield field;
        for (int i = 0; i < this.layoutFields.length; i++) {
            field = this.layoutFields[i];
            if (!field.isFixedLength) {
                count++;
            }
        }
        return count;
    }

  /**
   * Counts the variable fields, counting each wide one twice.
   */
  private int getCountOfVariableLengthFields() {
    int count = 0;
    Layoutfield field;
    for (int i = 0; i < this.layoutFields.length; i++) {
      field = this.layoutFields[i];
      if (!field.isFixedLength) {
        count++;
        if (field.isWide)
          count++;
      }
    }
    return count;
  }

	/**
	 * Example: width 32, fixed 7, two variable fields gives 25/2 = 12 for the first, and the last
	 * takes the rest, 32 - 7 - 12 = 13, so no column is lost to rounding. The last width is raised
	 * to 1 if nothing is left, and with no variable fields the list is empty.
	 */
	public List calcVariableSpace(int totalLength) {

		List varLengths = new ArrayList();

        int variableFieldsCount = getCountOfVariableLengthFieldsIgnoreWide();
		int fixedLength = getSumFixedLength();
        int freeSpace = totalLength - fixedLength;

        if (variableFieldsCount == 0) {
            return varLengths;
        }

        int equivalentSpaces = freeSpace / variableFieldsCount;
        for (int i = 0; i < variableFieldsCount - 1; i++) {
            varLengths.add(Integer.valueOf(equivalentSpaces));
        }
        int space = totalLength - fixedLength - ((variableFieldsCount - 1) * equivalentSpaces);
        if (space <= 0)
            space = 1;

        varLengths.add(Integer.valueOf(space));

		return varLengths;
	}
}
