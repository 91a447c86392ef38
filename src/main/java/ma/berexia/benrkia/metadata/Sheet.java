package ma.berexia.benrkia.metadata;

public interface Sheet {

	// Row element name
	public static final String ROW_TAG_NAME = "row";
	// Col element name
	public static final String COL_TAG_NAME = "c";
	// Col value element name
	public static final String COL_VALUE_TAG_NAME = "v";
	// The col type attribute
	public static final String COL_TYPE_ATTRIBUTE = "t";

	/**
	 * Cell type whose value holds a shared-string index.
	 */
	public static final String SHARED_STRING_TYPE = "s";

	/**
	 * Used for both the row number and the cell reference.
	 */
	public static final String ROW_INDEX = "r";
}
