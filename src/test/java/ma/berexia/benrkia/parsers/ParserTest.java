/*
 * Unit tests that feed Parser in-memory XML: which cell styles count as dates, and how sheet rows
 * are padded to a width.
 */
package ma.berexia.benrkia.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParserTest {

	static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void onlyCellStylesWithDateOrTimeFormatsCountAsDates() throws Exception {
		String styles = "<styleSheet><numFmts>"
				+ "<numFmt numFmtId=\"164\" formatCode=\"dd/mm/yyyy\"/>"
				+ "<numFmt numFmtId=\"165\" formatCode=\"&quot;days&quot;\\ 0.00\"/>"
				+ "<numFmt numFmtId=\"166\" formatCode=\"[Red]#,##0\"/>"
				+ "<numFmt numFmtId=\"167\" formatCode=\"[h]:mm\"/></numFmts>"
				+ "<cellStyleXfs><xf numFmtId=\"14\"/></cellStyleXfs><cellXfs>"
				+ "<xf numFmtId=\"0\"/><xf numFmtId=\"14\"/><xf numFmtId=\"23\"/><xf numFmtId=\"47\"/>"
				+ "<xf numFmtId=\"164\"/><xf numFmtId=\"165\"/><xf numFmtId=\"166\"/><xf numFmtId=\"167\"/></cellXfs></styleSheet>";
		// Expected indexes: 14 and 47 are built-in date or time ids, 164 has d, m and y, and 167
		// has h outside [h]; the letters of 165 are all in quoted text, the d of 166 sits inside
		// [Red], and the cellStyleXfs xf is not counted.
		assertEquals(List.of("1", "3", "4", "7"), Parser.newInstance().parseSharedStyles(xml(styles)));
	}

	@Test
	void rowsArePaddedToTheWidthButWiderRowsStay() throws Exception {
		String sheet = "<worksheet><sheetData><row r=\"2\"><c r=\"A2\"><v>1</v></c></row>"
				+ "<row r=\"3\"><c r=\"A3\"><v>1</v></c><c r=\"E3\"><v>5</v></c></row></sheetData></worksheet>";
		// Width 3: the absent row 1 becomes two separators, row 2 gets two added, and row 3 with
		// five fields is left wider.
		assertEquals(List.of(";;", "1;;", "1;;;;5"), Parser.newInstance().parseSheet(xml(sheet), new ArrayList<>(), new ArrayList<>(), 3));
	}
}
