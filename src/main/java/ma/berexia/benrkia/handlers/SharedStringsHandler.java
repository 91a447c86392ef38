package ma.berexia.benrkia.handlers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of every string item ("si"), in document order, into a list of shared strings;
 * a cell's value is an index into this list. An item's "t" runs are joined, and its phonetic
 * ("rPh") text is left out.
 */
public class SharedStringsHandler extends DefaultHandler {

	List<String> sharedStrings;
	StringBuilder sharedString;
	boolean inText;
	boolean inPhonetic;

	public List<String> getSharedStrings() {
		return sharedStrings;
	}

	@Override
	public void startDocument() throws SAXException {
		// A fresh list for each document, so reusing the handler never mixes two files' strings.
		sharedStrings = new ArrayList<>();
		sharedString = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("t".equals(qName))
			inText = !inPhonetic;
		else if ("rPh".equals(qName))
			inPhonetic = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text may arrive in several chunks and runs, so it is appended until a closing "si"
		// resets the buffer.
		if (inText)
			sharedString.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("t".equals(qName))
			inText = false;
		else if ("rPh".equals(qName))
			inPhonetic = false;
		else if ("si".equals(qName)) {
			// Row cells are joined with ';', so semicolons and line breaks become ','. Alternation
			// tries "\r" before "\r\n", so "a;b\r\nc" becomes "a,b,,c".
			sharedStrings.add(sharedString.toString().trim().replaceAll(";|\\n|\\r|\\r\\n", ","));
			sharedString.setLength(0);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		sharedString = null;
	}

}
