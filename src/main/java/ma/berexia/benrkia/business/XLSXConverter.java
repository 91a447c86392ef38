/*
 * Wires an XLSXExtractor to a Converter that appends rows to CSV files and a Middleware that
 * resets those files, then picks one of the extractor's conversion modes. Callers set options
 * through the setters, then call run, which builds the extractor and both lambdas before
 * dispatching. Both lambdas map a base name to outDir/name.csv through resolveSheetFile, so the
 * middleware must run for a name before the converter writes to it.
 */
package ma.berexia.benrkia.business;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import ma.berexia.benrkia.helpers.Converter;
import ma.berexia.benrkia.helpers.Middleware;

import org.xml.sax.SAXException;

public class XLSXConverter {

    private final String filePath;
    private final String outDir;
    private Extractor extractor;
    private Converter converter;
    private Middleware middleware;
    private boolean async;
    private int jobsNumber;
    private int batchSize;
    private String sheeetId;

    public XLSXConverter(String filePath, String outDir) {
        this.filePath = filePath;
        this.outDir = outDir;
        // -1 marks batch size and job count as unset, and run only passes values that differ from
        // it; an empty sheet id means all sheets.
        this.jobsNumber = -1;
        this.batchSize = -1;
        this.async = false;
        this.sheeetId = "";
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setJobsNumber(int jobsNumber) {
        this.jobsNumber = jobsNumber;
    }

    public void setSheeetId(String sheeetId) {
        this.sheeetId = sheeetId;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    private void preRun() throws IOException, SAXException {
        this.extractor = new XLSXExtractor(filePath);

        String sheetsPath = outDir;

        // This appends one trimmed row per line in UTF-8, so batches of a sheet follow each other.
        // options[0] is the file base name.
        converter = (rows, options) -> {
            String sheetName = (String) options[0];
            File sheetFile = resolveSheetFile(sheetsPath, sheetName);
            // Append mode keeps earlier batches of the same sheet, so the file holds only this
            // run's rows only because the middleware recreated it empty first.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sheetFile, true), StandardCharsets.UTF_8));

            for (Object row : rows) {
                bw.write(row.toString().trim());
                bw.newLine();
            }

            bw.flush();
            bw.close();
            return true;
        };

        // Deletes any existing file for the name and creates an empty one, which clears old output
        // before the appending converter runs.
        middleware = (options) -> {
            String sheetName = (String) options[0];
            File file = resolveSheetFile(sheetsPath, sheetName);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        };
    }

    /**
     * Throws unless the canonical CSV path lies under the canonical output directory; for example,
     * the name "../x" resolves to a file in the parent of outDir and is rejected.
     */
    private static File resolveSheetFile(String sheetsPath, String sheetName) throws IOException {
        File base = new File(sheetsPath + "/").getCanonicalFile();
        File file = new File(sheetsPath + "/" + sheetName + ".csv");
        if (!file.getCanonicalFile().toPath().startsWith(base.toPath()))
            throw new IOException("Sheet path is outside the output directory: " + sheetName);
        return file;
    }


    public void run() throws Exception {
        preRun();

        // A sheet id wins over the async flag, and in async mode a job count is used only with a
        // batch size, so "--t --j=4" still runs with both defaults.
        if (!sheeetId.isEmpty())
            extractor.convertSheet(converter, middleware, sheeetId);
        else if (!async)
            extractor.convertSheets(converter, middleware);
        else if (batchSize != -1 && jobsNumber != -1)
            extractor.convertSheetsAsync(converter, middleware, batchSize, jobsNumber);
        else if (batchSize != -1)
            extractor.convertSheetsAsync(converter, middleware, batchSize);
        else
            extractor.convertSheetsAsync(converter, middleware);
    }


    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Writes each byte as two uppercase hex digits, high nibble first; masking with 0xFF turns
     * byte -1 into 255, giving "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}
