/*
 * Reads an .xlsx file as a zip archive, taking workbook, shared string and style entries in the
 * constructor, then finding worksheet entries whose path matches a key of the workbook's sheet
 * map. The sequential mode names each output file with a hash of a random UUID and prints a map
 * from sheet name to that hash on standard output. The single-sheet and async modes name files by
 * the sheet key instead. In async mode the parser queues batch jobs on a fixed thread pool, and a
 * separate thread later shuts the pool down.
 */
package ma.berexia.benrkia.business;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import ma.berexia.benrkia.helpers.Converter;
import ma.berexia.benrkia.helpers.Middleware;

import org.xml.sax.SAXException;

public class XLSXExtractor extends Extractor {

    private final String WORKBOOK_NAME = "xl/workbook.xml";
    private final String SHARED_STRINGS_NAME = "xl/sharedStrings.xml";
    private final String SHEETS_PATH = "xl/worksheets/";
    private final String SHARED_STYLES_NAME = "xl/styles.xml";
    public static final String SHEET = "xl/worksheets/sheet";

    public XLSXExtractor(String xlsxPath) throws IOException, SAXException {
        super(xlsxPath);
    }

    @Override
    protected void loadMetadata() throws IOException, SAXException {
        // Entries are matched by exact path, so a workbook without a shared strings or styles
        // entry leaves that metadata null.
        try (ZipFile excelFile = new ZipFile(this.excelPath)) {
            Enumeration<? extends ZipEntry> entries = excelFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                if (isWorkbook(entry.getName()))
                    loadWorkbook(excelFile.getInputStream(entry));
                else if (isSharedString(entry.getName()))
                    loadSharedString(excelFile.getInputStream(entry));
                else if (isSharedStyle(entry.getName()))
                    loadSharedStyle(excelFile.getInputStream(entry));
            }
        }
    }

    @Override
    protected void loadSheets(Converter converter, Middleware middleware) throws IOException, SAXException, NoSuchAlgorithmException {
        try (ZipFile excelFile = new ZipFile(this.excelPath)) {
            Enumeration<? extends ZipEntry> entries = excelFile.entries();
            System.out.print('{');

            Map<String, String> sheetNamesMap = getSheetNames();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String sheetName = sheetKey(entry.getName());

                if (sheetName != null) {
                    // Two streams of the same entry are opened because inferDataFrameSize consumes
                    // one before loadSheet reads the other.
                    InputStream in = excelFile.getInputStream(entry);
                    InputStream inDataFrame = excelFile.getInputStream(entry);
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    // Hashing a fresh random UUID with SHA-256 gives a 64-character hex name, so
                    // output file names do not depend on the sheet's own name.
                    sha256.update(UUID.randomUUID().toString().getBytes("UTF-8"));
                    String digest = XLSXConverter.bytesToHex(sha256.digest());

                    // Resets the digest-named file before the converter appends this sheet's rows
                    // to it.
                    middleware.apply(digest);

                    long dfSize = inferDataFrameSize(inDataFrame);
                    List<String> rows = loadSheet(in, dfSize);

                    converter.apply(rows, digest);

                    // Backslashes are escaped before quotes so the backslashes added for quotes
                    // are not doubled; a sheet named a"b prints as "a\"b":"<digest>", followed by
                    // a comma.
                    System.out.print('"' + sheetNamesMap.get(sheetName).replace("\\", "\\\\").replace("\"", "\\\"") + '"' + ":" + '"' + digest + '"'+ ",");
                }
            }
            System.out.print("}");
        }
    }

    @Override
    protected void loadSheet(Converter converter, Middleware middleware, String sheetId) throws IOException, SAXException, NoSuchAlgorithmException {
        try (ZipFile excelFile = new ZipFile(this.excelPath)) {
            Enumeration<? extends ZipEntry> entries = excelFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String sheetName = sheetKey(entry.getName());

                // The entry must both belong to the workbook's sheet map and be exactly
                // "xl/worksheets/sheet" + sheetId + ".xml", so sheetId "2" selects sheet2.xml.
                if (sheetName != null && entry.getName().equals(SHEET + sheetId + ".xml")) {
                    middleware.apply(sheetName);
                    long dfSize = inferDataFrameSize(excelFile.getInputStream(entry));
                    converter.apply(loadSheet(excelFile.getInputStream(entry), dfSize), sheetName);
                }
            }
        }
    }

    @Override
    protected void loadSheetsAsync(Converter converter, Middleware middleware, int batchSize, int jobsNumber) throws IOException {
        // The queue holds twice the job count plus one pending jobs, so 4 jobs gives a capacity of
        // 9.
        BlockingQueue<Runnable> jobsQueue = new LinkedBlockingQueue<>((jobsNumber << 1) + 1);
        ZipFile excelFile = new ZipFile(this.excelPath);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(jobsNumber, jobsNumber,
                0, TimeUnit.MILLISECONDS, jobsQueue);
        executor.prestartAllCoreThreads();

        // Entries are handled on the common parallel stream pool, and an error on one sheet is
        // printed and skipped while the other sheets go on.
        excelFile.stream().parallel().forEach(entry -> {
            String sheetName = sheetKey(entry.getName());

            if (sheetName != null) {
                try {
                    middleware.apply(sheetName);
                    loadSheetAsync(jobsQueue, batchSize, excelFile.getInputStream(entry), converter, sheetName);
                } catch (IOException | SAXException | ParserConfigurationException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        });
        // The archive is closed once the stream has visited every entry.
        excelFile.close();

        // The method returns without waiting for the jobs; this thread waits one second, spins
        // until no job is running or queued, then shuts the pool down, waits up to five seconds
        // and finally forces the remaining threads to stop.
        new Thread(() -> {
            try {
                TimeUnit.SECONDS.sleep(1);
                // Busy-wait until all queued and running jobs are done
                while (executor.getActiveCount() > 0 || jobsQueue.size() != 0) {
                }

                executor.shutdown();
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                executor.shutdownNow();
            }
        }).start();
    }

    /**
     * Builds "xl/worksheets/" + key + ".xml" for each key of the workbook map and returns the
     * first key equal to the entry name, or null for entries that are not sheets.
     */
    private String sheetKey(String name) {
        for (String sheetName : getSheetNames().keySet()) {
            String sheetPath = SHEETS_PATH.concat(sheetName).concat(".xml");
            if (sheetPath.equals(name))
                return sheetName;
        }
        return null;
    }

    private boolean isSharedString(String name) {
        return name.equals(SHARED_STRINGS_NAME);
    }

    private boolean isSharedStyle(String name) {
        return name.equals(SHARED_STYLES_NAME);
    }

    private boolean isWorkbook(String name) {
        return name.equals(WORKBOOK_NAME);
    }
}
