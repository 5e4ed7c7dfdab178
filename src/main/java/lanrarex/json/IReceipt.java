package lanrarex.json;

// the data of one receipt
public interface IReceipt {

	String renderValueAsString(String fieldId, String decpoint, String currency);

	/**
	 * JsonReceipt gives an empty array, never null, for an unknown table.
	 */
	IEntry[] getLoopEntries(String tableId);

	boolean printHostPart();
}
