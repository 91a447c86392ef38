package ma.berexia.benrkia.handlers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Maps "sheet" + n to the name of the n-th sheet of xl/workbook.xml, in document order, the way
 * worksheet parts are numbered (xl/worksheets/sheet1.xml, ...).
 */
public class WorkbookHandler extends DefaultHandler {

	private Map<String, String> sheetNames;

	public Map<String, String> getSheetNames() {
		return sheetNames;
	}

	@Override
	public void startDocument() throws SAXException {
		sheetNames = new LinkedHashMap<>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if ("sheet".equals(qName))
			sheetNames.put("sheet" + (sheetNames.size() + 1), attributes.getValue("name"));
	}
}
