package lanrarex.json;

// one entry of a table of the receipt, repeated by START_X ... END_X
public interface IEntry {

	/**
	 * Renders one field of this entry as text for the receipt.
	 */
	String renderValueAsString(String fieldId, String decpoint, String currency);
}
