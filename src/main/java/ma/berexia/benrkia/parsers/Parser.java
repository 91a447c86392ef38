/*
 * Runs SAX parses of a spreadsheet's XML parts, creating a fresh handler for each call and
 * returning what that handler collected: sheet names, shared strings, date styles, or rows.
 * parseSubSheet is a pre-pass that returns the widest row's field count, and parseSheet accepts
 * such a count as dataFrameSize. The synchronous methods share one parser held by a lazily created
 * singleton. parseSheetAsync builds its own parser and hands its output to a job queue.
 */
package ma.berexia.benrkia.parsers;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import ma.berexia.benrkia.exceptions.BreakParsingException;
import ma.berexia.benrkia.handlers.SharedStringsHandler;
import ma.berexia.benrkia.handlers.SharedStyleData;
import ma.berexia.benrkia.handlers.SheetHandler;
import ma.berexia.benrkia.handlers.SheetStructureHandler;
import ma.berexia.benrkia.handlers.StyleSheetHandler;
import ma.berexia.benrkia.handlers.WorkbookHandler;
import ma.berexia.benrkia.helpers.Converter;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Parser {
	private static Parser instance = null;
	/**
	 * A SAXParser is not meant for concurrent use, which is why parseSheetAsync does not use this
	 * shared one.
	 */
	private SAXParser saxParser;

	private Parser() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Rejecting any DOCTYPE makes documents that declare one fail, which keeps external
			// entities and entity expansion out.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			saxParser = factory.newSAXParser();

		} catch (ParserConfigurationException e) {
			// On a configuration failure the trace is only printed and saxParser stays null.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method used for creating Parser instance. The instance is common to all other
	 * classes, it's initialized only once for all entire process.
	 */
	public static synchronized Parser newInstance() {
		// The synchronized method keeps two threads from each creating an instance.
		if (instance == null)
			instance = new Parser();

		return instance;
	}

	/**
	 * The result is read from the handler only after parse returns, when the whole document has
	 * been seen.
	 */
	public Map<String, String> parseWorkbook(InputStream in) throws IOException, SAXException {
		WorkbookHandler handler = new WorkbookHandler();
		saxParser.parse(in, handler);
		return handler.getSheetNames();
	}

	public List<String> parseSharedStrings(InputStream in) throws IOException, SAXException {
		SharedStringsHandler handler = new SharedStringsHandler();
		saxParser.parse(in, handler);
		return handler.getSharedStrings();
	}

	public List<String> parseSharedStyles(InputStream in) throws IOException, SAXException {
		StyleSheetHandler handler = new StyleSheetHandler();
		saxParser.parse(in, handler);
		// SheetStructureHandler treats a cell whose style is in the returned list as a date.
		return SharedStyleData.transformStyle(handler.getSharedStyles());
	}

	public List<String> parseSheet(InputStream in, List<String> sharedStrings, List<String> sharedStyles,
			long dataFrameSize) throws IOException, SAXException {
		SheetHandler handler = new SheetHandler(sharedStrings, sharedStyles, dataFrameSize);
		saxParser.parse(in, handler);
		return handler.getRows();
	}

	public long parseSubSheet(InputStream in, List<String> sharedStrings, List<String> sharedStyles)
			throws IOException, SAXException {
		SheetStructureHandler handler = new SheetStructureHandler(sharedStrings, sharedStyles);
		try {
			saxParser.parse(in, handler);
		} catch (SAXException e) {
			// The handler stops parsing early on purpose; the size read so far is kept. Any other
			// error is passed on.
			if (!(e.getException() instanceof BreakParsingException))
				throw e;
		}
		// After a normal end or the 20-row stop, this is the widest row's field count, and it is
		// at least 1.
		return handler.getDataFrameSize();
	}

	public void parseSheetAsync(BlockingQueue<Runnable> jobsQueue, int batchSize, InputStream in,
			List<String> sharedStrings, List<String> sharedStyles, Converter converter, Object... options)
			throws IOException, SAXException, ParserConfigurationException {
		// Use a private parser so we could parse multiple files
		// at the same time
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser privateParser = factory.newSAXParser();

		DefaultHandler handler = new ma.berexia.benrkia.async.handlers.SheetHandler(jobsQueue, batchSize, sharedStrings,
				sharedStyles, converter, options);
		// Nothing is returned; output leaves only through the handler, which is given jobsQueue,
		// batchSize and converter.
		privateParser.parse(in, handler);
	}

}
