package lanrarex.json;

// the printer's config, read from a JSON file by Gson
public class Config {

	// USB ids of the printer, hex
	public String vendorid = "0";
	public String productid = "0";

	// 1: print on the first USB printer-class device, whatever its ids
	public int useeveryprintdevice = 0;

	// the text of a j field
	public String companyinfo = "";

	/**
	 * Replaces the point in amounts, and a non-empty currency follows them after a space.
	 */
	public String decpoint = ",";
	public String currency = "";

	// ESC bytes before and after the receipt
	public int[] escinits = new int[0];
	public int[] escposts = new int[0];
}
