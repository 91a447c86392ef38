/*
 * Reads the workbook path and output directory from the first two arguments, applies any option
 * flags to an XLSXConverter and runs it.
 */
package ma.berexia.benrkia;

import ma.berexia.benrkia.business.XLSXConverter;

public class Main {

    public static void main(String[] args) throws Exception {
        String FILE_PATH = args.length > 0 ? args[0] : null;
        String OUT_DIR = args.length > 1 ? args[1] : null;

        // Both positional arguments are required, so fewer than two arguments throws before any
        // file is opened.
        if (FILE_PATH == null || OUT_DIR == null)
            throw new IllegalArgumentException("Usage: program xslx_path output_dir [--t [--b=batch-size [--j=jobs-number]]]");

        XLSXConverter xlsxConverter = new XLSXConverter(FILE_PATH, OUT_DIR);

        // Options start at index 2, in any order; for "--b=512" the text after "=" is parsed as an
        // int, giving a batch size of 512.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--t"))
                xlsxConverter.setAsync(true);

            if (args[i].contains("--j")) {
                String value = args[i].split("=")[1];
                xlsxConverter.setJobsNumber(Integer.parseInt(value));
            }

            if (args[i].contains("--b")) {
                String value = args[i].split("=")[1];
                xlsxConverter.setBatchSize(Integer.parseInt(value));
            }
        }

        xlsxConverter.run();
    }

}
