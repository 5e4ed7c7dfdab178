package lanrarex.json;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

// a receipt, or one entry of its tables, over its JSON object
public class JsonReceipt implements IReceipt, IEntry {

	private JsonObject json;

	public JsonReceipt(JsonObject json) {
		this.json = json;
	}

	// field ids match the keys ignoring case: a capital id only makes the field bold
	private JsonElement get(String key) {
		// When keys differ only in case, the first in the object wins.
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			if (entry.getKey().compareToIgnoreCase(key) == 0) {
				return entry.getValue();
			}
		}
		return null;
	}

	@Override
	public String renderValueAsString(String fieldId, String decpoint, String currency) {
		JsonElement value = get(fieldId);
		// A missing field, JSON null, an array and an object all render as empty text.
		if (value == null || !value.isJsonPrimitive()) {
			return "";
		}
		String valueStr = value.getAsString();
		// a number with a decimal point is an amount
		if (value.getAsJsonPrimitive().isNumber() && valueStr.contains(".")) {
			valueStr = value.getAsBigDecimal().setScale(2, RoundingMode.HALF_UP).toPlainString().replace(".", decpoint);
			if (currency.length() > 0) {
				valueStr += " " + currency;
			}
		}
		return valueStr;
	}

	@Override
	public IEntry[] getLoopEntries(String tableId) {
		List<IEntry> entries = new ArrayList<IEntry>();
		JsonElement table = get(tableId);
		if (table != null && table.isJsonArray()) {
			for (JsonElement entry : table.getAsJsonArray()) {
				// Entries that are not objects are skipped.
				if (entry.isJsonObject()) {
					entries.add(new JsonReceipt(entry.getAsJsonObject()));
				}
			}
		}
		return entries.toArray(new IEntry[0]);
	}

	@Override
	public boolean printHostPart() {
		JsonElement value = get("printhostpart");
		return value != null && value.isJsonPrimitive() && value.getAsBoolean();
	}
}
