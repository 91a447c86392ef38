/*
 * Streams a styles part through SAX and builds one SharedStyleData per xf inside cellXfs, in
 * document order, so a list index is the value a cell's s attribute refers to. Custom format codes
 * go into a map by id as each numFmt is met, and an xf looks its id up at that moment, so only
 * formats declared earlier resolve; an unknown id gives a null code and is treated as built-in.
 */
package ma.berexia.benrkia.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads xl/styles.xml: the custom number formats, then the cell styles ("xf" inside "cellXfs"),
 * in index order.
 */
public class StyleSheetHandler extends DefaultHandler {

	private Map<String, String> numFmts;
	private List<SharedStyleData> sharedStyles;
	private boolean inCellXfs;

	public List<SharedStyleData> getSharedStyles() {
		return sharedStyles;
	}

	@Override
	public void startDocument() throws SAXException {
		numFmts = new HashMap<>();
		sharedStyles = new ArrayList<>();
		inCellXfs = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		switch (qName) {
		case "numFmt":
			numFmts.put(attributes.getValue("numFmtId"), attributes.getValue("formatCode"));
			break;
		case "cellXfs":
			inCellXfs = true;
			break;
		case "xf":
			// The flag keeps the xf entries of cellStyleXfs out of the list; counting them would
			// shift every style index.
			if (inCellXfs) {
				String numFmtId = attributes.getValue("numFmtId");
				numFmtId = numFmtId == null ? "0" : numFmtId;
				sharedStyles.add(new SharedStyleData(Integer.parseInt(numFmtId), numFmts.get(numFmtId)));
			}
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("cellXfs".equals(qName))
			inCellXfs = false;
	}
}
