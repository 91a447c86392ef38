package ma.berexia.benrkia.handlers;

import java.util.ArrayList;
import java.util.List;

/**
 * The number format of one cell style (an "xf" of "cellXfs").
 */
public class SharedStyleData {

	private final int numFmtId;
	// Null for a built-in format
	private final String formatCode;

	public SharedStyleData(int numFmtId, String formatCode) {
		this.numFmtId = numFmtId;
		this.formatCode = formatCode;
	}

	/**
	 * Built-in formats 14-22 and 45-47 are dates or times, and so is a custom format with y, m,
	 * d, h or s outside quoted text and [...].
	 */
	public boolean isDate() {
		if (formatCode == null)
			return (numFmtId >= 14 && numFmtId <= 22) || (numFmtId >= 45 && numFmtId <= 47);
		String code = formatCode.replaceAll("\"[^\"]*\"|\\[[^\\]]*\\]", "").toLowerCase();
		return code.matches(".*[ymdhs].*");
	}

	/**
	 * The indexes, as strings, of the styles that format dates.
	 */
	public static List<String> transformStyle(List<SharedStyleData> styles) {
		List<String> dateStyles = new ArrayList<>();
		for (int i = 0; i < styles.size(); i++)
			if (styles.get(i).isDate())
				dateStyles.add(String.valueOf(i));
		return dateStyles;
	}
}
