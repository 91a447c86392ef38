/*
 * Holds the parsed workbook metadata (sheet map, shared strings, shared styles) that a subclass
 * fills in from the constructor, then turns sheets into rows through a Parser and hands them to a
 * Converter. The public convert methods only delegate to abstract load methods. Subclasses reach
 * the parser only through the final helpers, which pass the shared strings and styles along on
 * every sheet parse. The async overloads fill in default batch size and job count, so every path
 * ends in one abstract call.
 */
package ma.berexia.benrkia.business;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.xml.parsers.ParserConfigurationException;

import ma.berexia.benrkia.helpers.Converter;
import ma.berexia.benrkia.helpers.Middleware;
import ma.berexia.benrkia.parsers.Parser;

import org.xml.sax.SAXException;

abstract class Extractor {

    /**
     * Read once when the class loads, so the default job count is the processor count seen at that
     * moment.
     */
    private static final int DEFAULT_JOBS_NUMBER = Runtime.getRuntime().availableProcessors();
    private static final int DEFAULT_BATCH_SIZE = 1024;
    protected String excelPath;
    private Parser parser;
    /**
     * The three metadata fields stay null if the subclass never calls the matching load helper,
     * and that null is what the sheet helpers then pass to the parser.
     */
    private Map<String, String> sheetNames;
    private List<String> sharedStrings;
    private List<String> sharedStyles;

    /**
     * loadMetadata runs from here, before any subclass constructor body, so it may use only
     * subclass state that already exists at that point.
     */
    public Extractor(String excelPath) throws IOException, SAXException {
        this.excelPath = excelPath;
        this.parser = Parser.newInstance();
        loadMetadata();
    }

    public void convertSheets(Converter converter, Middleware middleware) throws IOException, SAXException, NoSuchAlgorithmException {
        loadSheets(converter, middleware);
    }

    public void convertSheet(Converter converter, Middleware middleware, String sheetId) throws IOException, SAXException, NoSuchAlgorithmException {
        loadSheet(converter, middleware, sheetId);
    }

    public void convertSheetsAsync(Converter converter, Middleware middleware,
                                   int batchSize, int jobsNumber) throws IOException, SAXException {
        loadSheetsAsync(converter, middleware, batchSize, jobsNumber);
    }

    /**
     * Uses the default job count with the given batch size; the overload below also defaults the
     * batch size to 1024.
     */
    public void convertSheetsAsync(Converter converter, Middleware middleware,
                                   int batchSize) throws IOException, SAXException {
        convertSheetsAsync(converter, middleware, batchSize, DEFAULT_JOBS_NUMBER);
    }

    public void convertSheetsAsync(Converter converter, Middleware middleware) throws IOException, SAXException {
        convertSheetsAsync(converter, middleware, DEFAULT_BATCH_SIZE, DEFAULT_JOBS_NUMBER);
    }

    protected abstract void loadMetadata() throws IOException, SAXException;

    protected abstract void loadSheets(Converter converter, Middleware middleware) throws IOException, SAXException, NoSuchAlgorithmException;

    abstract void loadSheet(Converter converter, Middleware middleware, String sheetId) throws IOException, SAXException, NoSuchAlgorithmException;

    protected abstract void loadSheetsAsync(Converter converter, Middleware middleware, int batchSize, int jobsNumber) throws IOException, SAXException;

    protected final void loadWorkbook(InputStream in) throws IOException, SAXException {
        sheetNames = parser.parseWorkbook(in);
    }

    protected final void loadSharedString(InputStream in) throws IOException, SAXException {
        sharedStrings = parser.parseSharedStrings(in);
    }

    protected final void loadSharedStyle(InputStream in) throws IOException, SAXException {
        sharedStyles = parser.parseSharedStyles(in);
    }

    /**
     * Parses a whole sheet into rows, using the shared strings and styles loaded earlier, with a
     * size that usually comes from inferDataFrameSize on a separate stream of the same sheet.
     */
    protected final List<String> loadSheet(InputStream in, long dataFrameSize) throws IOException, SAXException {
        return parser.parseSheet(in, sharedStrings, sharedStyles, dataFrameSize);
    }

    /**
     * Consumes the given stream, so the caller needs a second stream of the same entry for the
     * full parse in loadSheet.
     */
    protected final long inferDataFrameSize(InputStream in) throws IOException, SAXException {
        return parser.parseSubSheet(in, sharedStrings, sharedStyles);
    }

    /**
     * Hands the sheet to the parser together with the executor's queue, so parsed batches become
     * jobs that the pool threads run.
     */
    protected final void loadSheetAsync(BlockingQueue<Runnable> jobsQueue, int batchSize,
                                        InputStream in, Converter converter, Object... options) throws IOException, SAXException, ParserConfigurationException {
        parser.parseSheetAsync(jobsQueue, batchSize, in, sharedStrings, sharedStyles, converter, options);
    }

    protected final Map<String, String> getSheetNames() {
        return sheetNames;
    }
}
