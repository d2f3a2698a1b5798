/*
 * Writes one CSV record per exec call, opening the file in append mode each time so that repeated
 * calls build it up row by row. The caller sets the header flag, and it is cleared after the first
 * write. The shared CurrentFile is marked started after each successful write.
 */
package SolriDor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
 * Appends the input's row to the CSV file at OutputStreamURI, with the input's Delimiter. The row is
 * every input attribute but the insert's own settings; HideRowNumber leaves out RowNumber. The header
 * line is written when asked for and the file is still empty.
 */
public class CsvFileWriter implements RSBOperation {
    /**
     * Input attribute names are matched here in lower case, and any name in this list stays out of
     * the row.
     */
    private static final List<String> SETTINGS = Arrays.asList("table", "uri", "insertmode", "outputstreamuri",
        "delimiter", "hiderownumber", "tablename", "batchnamingconvention", "createbatchfolder", "verb", "fmt",
        "includecolumnheaders", "includefiles", "aggregatefiles", "separatorreplacement", "normalizenames", "pagesize");
    private final FileBatchOperation.CurrentFile file;
    private boolean writeHeader;

    public CsvFileWriter(FileBatchOperation.CurrentFile file) {
        this.file = file;
    }

    public void setWriteHeader(boolean writeHeader) {
        this.writeHeader = writeHeader;
    }

    public void exec(RSBContext context) throws RSBException {
        RSBItem input = context.getInputItem();
        String path = input.getAttr("OutputStreamURI");
        boolean hideRowNumber = StringUtils.toBoolean(input.getAttr("HideRowNumber"), false);
        // names and values are filled in step, so the header and the record list the columns in
        // the same order.
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        for (String name : input.listAttrs())
            if (!SETTINGS.contains(name.toLowerCase()) && !(hideRowNumber && name.equalsIgnoreCase("RowNumber"))) {
                names.add(name);
                values.add(input.getAttr(name));
            }
        CSVFormat format = CSVFormat.DEFAULT.builder()
            .setDelimiter(StringUtils.defaultIfEmpty(input.getAttr("Delimiter"), ",")).get();
        // Checked before the file is opened for append, because opening creates the file; a size
        // of zero or below counts as empty.
        boolean empty = StringUtils.getFileSize(path) <= 0;
        // Try-with-resources flushes and closes the printer and the writer, even when printing
        // fails.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8);
             CSVPrinter printer = new CSVPrinter(out, format)) {
            // A file that already has rows gets no second header line, even with writeHeader set.
            if (writeHeader && empty)
                printer.printRecord(names);
            printer.printRecord(values);
        } catch (IOException e) {
            // An I/O failure becomes an RSBException with an empty code and the path in its
            // message.
            throw new RSBException("", "Could not write to " + path + ": " + ErrorMessages.getMessage(e));
        }
        // Cleared only after a successful write, so later calls on this writer add rows without a
        // header.
        writeHeader = false;
        file.started = true;
    }

    public String info() {
        return null;
    }
}
