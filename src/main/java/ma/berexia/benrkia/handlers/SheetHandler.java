package ma.berexia.benrkia.handlers;

import java.util.ArrayList;
import java.util.List;

import ma.berexia.benrkia.metadata.Sheet;

import org.xml.sax.SAXException;

/**
 * Reads every row of a sheet as one ';'-joined line, padded to dataFrameSize fields. Rows that
 * the sheet skips come out empty, so line N is row N.
 */
public class SheetHandler extends SheetStructureHandler {

	private List<String> sheetRows;
	private final long dataFrameSize;

	public SheetHandler(List<String> sharedStrings, List<String> sharedStyles, long dataFrameSize) {
		super(sharedStrings, sharedStyles);
		this.dataFrameSize = dataFrameSize;
	}

	@Override
	public List<String> getRows() {
		return sheetRows;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		sheetRows = new ArrayList<>();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!Sheet.ROW_TAG_NAME.equals(qName)) {
			super.endElement(uri, localName, qName);
			return;
		}
		// previousRowIndex is the number of the next line to write
		for (; previousRowIndex < currentRowIndex; previousRowIndex++)
			addRow(pad(""));
		addRow(pad(row.toString()));
		previousRowIndex++;
		row.setLength(0);
		previousColIndex = 1;
	}

	private String pad(String line) {
		StringBuilder padded = new StringBuilder(line);
		for (long fields = fieldCount(line); fields < dataFrameSize; fields++)
			padded.append(';');
		return padded.toString();
	}

	protected void addRow(String line) throws SAXException {
		sheetRows.add(line);
	}
}
