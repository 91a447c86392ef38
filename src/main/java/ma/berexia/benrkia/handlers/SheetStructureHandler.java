/*
 * Makes a quick first pass over a worksheet's XML to find how many semicolon-separated fields its
 * widest row has, stopping once 20 non-empty rows are stored. Each cell value is written into a
 * row buffer as it arrives: as a shared string, as a date or as raw text, with semicolons added
 * for skipped columns. At the end of a row, the buffer's field count updates dataFrameSize and the
 * row is stored. Flags set by start tags and cleared by end tags are shared by the callbacks, so
 * text is taken only inside a "v" element and a gap is filled only once per cell.
 */
package ma.berexia.benrkia.handlers;

import java.util.ArrayList;
import java.util.List;

import ma.berexia.benrkia.exceptions.BreakParsingException;
import ma.berexia.benrkia.metadata.Sheet;
import ma.berexia.benrkia.utils.ExcelUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SheetStructureHandler extends DefaultHandler {

	/**
	 * Stored rows, each a semicolon-joined string; the list's size is what ends the parse at 20.
	 */
	private List<String> rows;
	private int currentColIndex;
	/**
	 * previousColIndex is the 1-based column of the last value written in the current row, so the
	 * next cell knows how many separators it needs.
	 */
	protected int currentRowIndex, previousRowIndex, previousColIndex;
	protected StringBuilder row;
	private boolean readNextValue;
	private String currentColType, currentStyleColType;
	private List<String> sharedStrings, sharedStyles;
	/**
	 * checkColumnSkip lets a cell's gap be filled when its value text arrives, and it is cleared
	 * at the cell's end.
	 */
	private boolean checkColumnSkip, checkRowSkip;

	// Highest column number of a worksheet (column XFD)
	private static final int MAX_COLUMN_INDEX = 16384;

	/**
	 * Widest row seen so far, counted in fields; it never drops below its starting value of 1.
	 */
	private long dataFrameSize;

	public SheetStructureHandler(List<String> sharedStrings, List<String> sharedStyles) {
		this.sharedStrings = sharedStrings;
		this.sharedStyles = sharedStyles;
	}

	public List<String> getRows() {
		return rows;
	}

	public long getDataFrameSize() {
		return dataFrameSize;
	}

	@Override
	public void startDocument() throws SAXException {
		rows = new ArrayList<>();
		row = new StringBuilder();
		readNextValue = false;
		previousColIndex = 1;
		previousRowIndex = 1;
		dataFrameSize = 1;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {

		// Stop parsing once 20 rows have been read
		if (rows.size() == 20) {
			// This ends the parse; Parser.parseSubSheet swallows it and keeps dataFrameSize.
			throw new SAXException(new BreakParsingException("20 rows read"));
		}

		switch (qName) {

		case Sheet.COL_TAG_NAME:
			currentColType = attributes.getValue(Sheet.COL_TYPE_ATTRIBUTE);
			currentStyleColType = attributes.getValue("s");
			// The cell's reference attribute is turned into a column number, and a number beyond
			// MAX_COLUMN_INDEX fails the parse.
			currentColIndex = ExcelUtils.toNumber(attributes.getValue(Sheet.ROW_INDEX));
			if (currentColIndex > MAX_COLUMN_INDEX)
				throw new SAXException("Column index out of range: " + currentColIndex);
			checkColumnSkip = true;
			break;

		case Sheet.COL_VALUE_TAG_NAME:
			readNextValue = true;
			break;

		// A row tag found
		case Sheet.ROW_TAG_NAME:
			checkRowSkip = true;
			currentRowIndex = Integer.parseInt(attributes.getValue(Sheet.ROW_INDEX));
			break;

		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (readNextValue) {

			if (checkColumnSkip) {
				if (previousColIndex != 0) {
					// For example, with previousColIndex 1 and a cell in column 4, i runs from 1
					// to 3 and adds three semicolons, so the value becomes the fourth field; a
					// following cell in column 5 then adds one.
					for (int i = previousColIndex; i < currentColIndex; i++)
						row.append(';');

				}
				previousColIndex = currentColIndex;
			}

			// A shared-string cell holds an index into sharedStrings, and an index outside the
			// list fails the parse.
			if (Sheet.SHARED_STRING_TYPE.equals(currentColType)) {
				int sharedStringIndex = Integer.valueOf(new String(ch, start, length));
				if (sharedStringIndex < 0 || sharedStringIndex >= sharedStrings.size())
					throw new SAXException("Shared string index out of range: " + sharedStringIndex);
				row.append(sharedStrings.get(sharedStringIndex));

			} else if (sharedStyles.contains(currentStyleColType)) {

				// A cell whose style attribute is listed in sharedStyles is read as a serial
				// number and written in date-time form.
				String dateString = new String(ch, start, length);
				String date = ExcelUtils.getLocalDateTime(Double.parseDouble(dateString), false, false);
				row.append(date);
			} else
				row.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		switch (qName) {
		// End of col value tag
		case Sheet.COL_VALUE_TAG_NAME:
			readNextValue = false;
			break;
		case Sheet.COL_TAG_NAME:
			checkColumnSkip = false;
			break;
		// End of the current Row element
		case Sheet.ROW_TAG_NAME:
			// An empty row is neither stored nor counted toward the 20, and it leaves
			// previousColIndex unchanged.
			if (row.length() != 0) {
				dataFrameSize = Math.max(dataFrameSize, fieldCount(row));
				rows.add(row.toString());
				row.setLength(0);
				previousColIndex = 1;
			}
			break;
		}
	}

	/**
	 * Counts separators plus one, so "a;;c" gives 3.
	 */
	protected static long fieldCount(CharSequence line) {
		return line.codePoints().filter(ch -> ch == ';').count() + 1;
	}

	@Override
	public void endDocument() throws SAXException {
		sharedStrings = null;
		currentStyleColType = null;
		row = null;
		currentColType = null;
		sharedStyles = null;
		currentColIndex = 0;
		previousColIndex = 0;
	}
}
