/*
 * End-to-end tests that build small xlsx packages in a temporary folder, run the command-line
 * entry point or XLSXConverter on them, and compare the CSV lines written and the map printed.
 * workbook() zips the parts, while strings(), row() and cell() write the raw XML fragments that go
 * into them, so each test states its sheet contents inline.
 */
package ma.berexia.benrkia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ma.berexia.benrkia.business.XLSXConverter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	@TempDir
	Path dir;

	/**
	 * Sheet names by position; a test may replace the array before calling workbook().
	 */
	String[] names = { "Clients", "Orders" };

	/**
	 * Expected Clients lines: C2 carries date style 1 and D3 plain style 0, the absent row 4 gives
	 * four empty fields, and the ';' and newline of shared strings 7 and 8 come out as ','.
	 */
	static final List<String> CLIENTS = List.of("name;city;since;score", "Amina;Rabat;2024-01-15 09:30:00;12.5",
			"Youssef;;;7", ";;;", "semi,colon;two,lines;1999-12-31 00:00:00;");

	/** Zips the given parts into book.xlsx; sheets are named by their position, sheet1, sheet2... */
	Path workbook(String sharedStrings, String... sheets) throws IOException {
		Path book = dir.resolve("book.xlsx");
		StringBuilder workbook = new StringBuilder("<workbook><sheets>");
		for (int i = 0; i < sheets.length; i++)
			workbook.append("<sheet name=\"" + names[i] + "\" sheetId=\"" + (i + 1) + "\"/>");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(book))) {
			Map<String, String> parts = new LinkedHashMap<>();
			parts.put("xl/workbook.xml", workbook + "</sheets></workbook>");
			parts.put("xl/sharedStrings.xml", "<sst>" + sharedStrings + "</sst>");
			// Style 0 uses format 0 and style 1 uses custom format 164, a date-time code, so s="1"
			// marks a date cell.
			parts.put("xl/styles.xml", "<styleSheet><numFmts><numFmt numFmtId=\"164\" formatCode=\"yyyy-mm-dd hh:mm\"/>"
					+ "</numFmts><cellXfs><xf numFmtId=\"0\"/><xf numFmtId=\"164\"/></cellXfs></styleSheet>");
			for (int i = 0; i < sheets.length; i++)
				parts.put("xl/worksheets/sheet" + (i + 1) + ".xml", "<worksheet><sheetData>" + sheets[i] + "</sheetData></worksheet>");
			for (Map.Entry<String, String> part : parts.entrySet()) {
				zip.putNextEntry(new ZipEntry(part.getKey()));
				zip.write(part.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return book;
	}

	/**
	 * Values go into the XML unescaped, so callers pass entity-escaped text where needed.
	 */
	static String strings(String... values) {
		StringBuilder sst = new StringBuilder();
		for (String value : values)
			sst.append("<si><t>" + value + "</t></si>");
		return sst.toString();
	}

	static String row(int r, String... cells) {
		return "<row r=\"" + r + "\">" + String.join("", cells) + "</row>";
	}

	/**
	 * attributes is inserted as is: t="s" makes the value a shared-string index, s="n" picks a
	 * style, and an empty string leaves a plain number.
	 */
	static String cell(String ref, String attributes, String value) {
		return "<c r=\"" + ref + "\" " + attributes + "><v>" + value + "</v></c>";
	}

	Path clientsAndOrders() throws IOException {
		String clients = row(1, cell("A1", "t=\"s\"", "0"), cell("B1", "t=\"s\"", "1"), cell("C1", "t=\"s\"", "2"), cell("D1", "t=\"s\"", "3"))
				+ row(2, cell("A2", "t=\"s\"", "4"), cell("B2", "t=\"s\"", "5"), cell("C2", "s=\"1\"", "45306.39583333333"), cell("D2", "", "12.5"))
				+ row(3, cell("A3", "t=\"s\"", "6"), cell("D3", "s=\"0\"", "7"))
				+ row(5, cell("A5", "t=\"s\"", "7"), cell("B5", "t=\"s\"", "8"), cell("C5", "s=\"1\"", "36525"));
		String orders = row(1, cell("A1", "t=\"s\"", "9"), cell("B1", "t=\"s\"", "10")) + row(2, cell("A2", "t=\"s\"", "11"), cell("B2", "", "3"));
		return workbook(strings("name", "city", "since", "score", "Amina", "Rabat", "Youssef", "semi;colon", "two\nlines", "product", "qty", "tea"),
				clients, orders);
	}

	/** Runs main and returns what it printed. */
	static String main(String... args) throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			Main.main(args);
		} finally {
			// Restored in finally so a throwing main does not leave System.out redirected for
			// later tests.
			System.setOut(stdout);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	@Test
	void convertsEveryWorksheetAndPrintsTheNameMap() throws Exception {
		Path book = clientsAndOrders();
		Path out = Files.createDirectory(dir.resolve("out"));
		String printed = main(book.toString(), out.toString());

		// The whole output must be one map of sheet name to 64 uppercase hex digits, with a comma
		// after the last entry; each digest is a CSV file name.
		Matcher map = Pattern.compile("\\{\"Clients\":\"([0-9A-F]{64})\",\"Orders\":\"([0-9A-F]{64})\",}").matcher(printed);
		assertTrue(map.matches(), printed);
		assertEquals(CLIENTS, Files.readAllLines(out.resolve(map.group(1) + ".csv")));
		assertEquals(List.of("product;qty", "tea;3"), Files.readAllLines(out.resolve(map.group(2) + ".csv")));
	}

	@Test
	void convertsOneSheetById() throws Exception {
		Path out = Files.createDirectory(dir.resolve("out"));
		XLSXConverter converter = new XLSXConverter(clientsAndOrders().toString(), out.toString());
		// Only sheet 2 is converted, and its file keeps the part name instead of a digest.
		converter.setSheeetId("2");
		converter.run();

		assertEquals(List.of(out.resolve("sheet2.csv")), Files.list(out).toList());
		assertEquals(List.of("product;qty", "tea;3"), Files.readAllLines(out.resolve("sheet2.csv")));
	}

	@Test
	void convertsInOrderedBatchesOnAPool() throws Exception {
		int size = 5000;
		String[] texts = new String[size];
		StringBuilder big = new StringBuilder();
		List<String> expected = new ArrayList<>();
		for (int i = 1; i <= size; i++) {
			texts[i - 1] = "row" + i;
			big.append(row(i, cell("A" + i, "t=\"s\"", String.valueOf(i - 1)), cell("B" + i, "", String.valueOf(i))));
			expected.add("row" + i + ";" + i);
		}
		// The second sheet skips row 2 and puts the only cell of row 3 in column B.
		Path book = workbook(strings(texts), big.toString(), row(1, cell("A1", "", "1")) + row(3, cell("B3", "", "2")));
		Path out = Files.createDirectory(dir.resolve("out"));
		// Threaded mode with batches of 100 rows on 3 jobs, so the 5000 rows make 50 batches.
		String printed = main(book.toString(), out.toString(), "--t", "--b=100", "--j=3");

		// The pool may still be writing after main returns, so the test polls for up to 20 seconds
		// until both files reach their full line counts.
		long deadline = System.currentTimeMillis() + 20_000;
		while ((Files.readAllLines(out.resolve("sheet1.csv")).size() < size || Files.readAllLines(out.resolve("sheet2.csv")).size() < 3)
				&& System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		// Exact order shows the batches, handled by several jobs, were written in row order.
		assertEquals(expected, Files.readAllLines(out.resolve("sheet1.csv")));
		// No padding here: the skipped row is an empty line and B3 keeps one leading empty field.
		assertEquals(List.of("1", "", ";2"), Files.readAllLines(out.resolve("sheet2.csv")));
		assertEquals("", printed);
	}

	@Test
	void joinsRichTextRunsWithoutPhoneticsAndEscapesQuotedNames() throws Exception {
		// Given entity-escaped because workbook() writes names raw; the parsed name is Say "hi".
		names = new String[] { "Say &quot;hi&quot;" };
		// The first item is two rich-text runs, and the second has a phonetic rPh run whose
		// reading must not reach the output.
		Path book = workbook("<si><r><rPr><b/></rPr><t>Bold</t></r><r><t xml:space=\"preserve\"> and plain</t></r></si>"
				+ "<si><t>Tokyo</t><rPh sb=\"0\" eb=\"5\"><t>toukyou</t></rPh></si>" + strings("last"),
				row(1, cell("A1", "t=\"s\"", "0"), cell("B1", "t=\"s\"", "1"), cell("C1", "t=\"s\"", "2")));
		Path out = Files.createDirectory(dir.resolve("out"));
		String printed = main(book.toString(), out.toString());

		// The quotes of the name appear backslash-escaped in the printed map.
		Matcher map = Pattern.compile("\\{\"Say \\\\\"hi\\\\\"\":\"([0-9A-F]{64})\",}").matcher(printed);
		assertTrue(map.matches(), printed);
		assertEquals(List.of("Bold and plain;Tokyo;last"), Files.readAllLines(out.resolve(map.group(1) + ".csv")));
	}

	@Test
	void refusesFewerThanTwoArguments() {
		// One argument is too few; the message spells out the optional flags.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Main.main(new String[] { "book.xlsx" }));
		assertEquals("Usage: program xslx_path output_dir [--t [--b=batch-size [--j=jobs-number]]]", e.getMessage());
	}
}
