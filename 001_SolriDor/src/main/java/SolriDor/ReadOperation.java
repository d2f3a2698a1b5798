/*
 * Loads a CSV or JSON file through the storage layer, parses it into named columns and string
 * rows, and pushes each row as an output item. readContent fetches the bytes, parse turns them
 * into Rows, and exec pushes either every row or, when paged, the next PageSize rows from the
 * cursor in Rows.pos. Paged Rows live in the StateStore, so a file is parsed once and later execs
 * with the same key continue where the last one stopped.
 */
package SolriDor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Reads the CSV or JSON file at the input's URI and pushes its rows. With an @AggregateKey the file
 * keeps its cursor in the StateStore and each exec pushes the next page (PageSize rows); the columns
 * of file "0" are kept there as the schema of the connection's table (TableUtils.getColumns).
 */
public class ReadOperation extends BaseFileOperation {

    /** The parsed rows of one file and the position of the next page. */
    static class Rows {
        String[] names;
        ArrayList<String[]> values = new ArrayList<String[]>();
        /**
         * Index into values of the next row to push; exec advances it, and in paged mode it
         * persists between calls through the stored Rows.
         */
        int pos;
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        init(context);
        String[] uri = PathUtils.resolveUri(config.getAttr("URI"), context, config, true);
        if (uri == null)
            throw new RSBException("ReadOperation", "A URI must be specified.");
        String key = config.getAttr(AggregateOperation.AGGREGATE_KEY_ATTR);
        StateStore store = (StateStore) context.getObject("StateStore");
        // Paging needs both an aggregate key and a StateStore in the context; without either, the
        // file is parsed and pushed in full on every exec.
        boolean paged = key != null && store != null;
        Rows rows = paged ? (Rows) store.get("ReadOperation:" + key) : null;
        if (rows == null) {
            rows = parse(readContent(context, config, uri[0]), uri[0]);
            if (paged) {
                store.put("ReadOperation:" + key, rows);
                // Only the file keyed "0" records its columns as the table schema, under
                // "columns:" plus the connection's table name.
                if (key.equals("0"))
                    store.put("columns:" + (connection == null ? null : connection.getTableInfo().getTableName()), columns(rows));
            }
        }
        // With 25 rows and PageSize 10, successive execs push rows 0-9, 10-19 and 20-24, then
        // nothing, since pos stays at 25.
        int end = paged ? Math.min(rows.pos + pageSize, rows.values.size()) : rows.values.size();
        for (; rows.pos < end; rows.pos++) {
            String[] row = rows.values.get(rows.pos);
            for (int i = 0; i < rows.names.length; i++)
                context.setOutput(rows.names[i], i < row.length ? row[i] : null);
            context.pushItem();
        }
    }

    @Override
    public String info() {
        return null;
    }

    private static Column[] columns(Rows rows) {
        Column[] columns = new Column[rows.names.length + 1];
        for (int i = 0; i < rows.names.length; i++)
            columns[i] = new Column(rows.names[i].toLowerCase());
        // Names {Id, Name} give the columns id, name and URI; the extra URI column comes last.
        columns[rows.names.length] = new Column("URI");
        return columns;
    }

    /** JSON (an array of objects, or one object per line) or delimited text, by the content. */
    private Rows parse(byte[] content, String uri) throws RSBException {
        String text = StringUtils.bytesToString(content);
        Rows rows = new Rows();
        try {
            // The first non-blank character decides the format: [ or { means JSON, anything else
            // delimited text.
            if (text.trim().startsWith("[") || text.trim().startsWith("{")) {
                ArrayList<JsonNode> items = new ArrayList<JsonNode>();
                for (Iterator<JsonNode> it = new ObjectMapper().readerFor(JsonNode.class).readValues(text); it.hasNext(); ) {
                    JsonNode node = it.next();
                    // Top-level arrays are flattened, so an array of objects and one object per
                    // line both give one item per object.
                    if (node.isArray()) node.forEach(items::add); else items.add(node);
                }
                LinkedHashMap<String, Integer> names = new LinkedHashMap<String, Integer>();
                for (JsonNode item : items)
                    item.fieldNames().forEachRemaining(n -> names.putIfAbsent(n, names.size()));
                rows.names = names.keySet().toArray(new String[0]);
                for (JsonNode item : items) {
                    String[] row = new String[rows.names.length];
                    for (Map.Entry<String, Integer> n : names.entrySet()) {
                        JsonNode v = item.get(n.getKey());
                        // Scalars keep their text and nested objects or arrays their JSON:
                        // {"a":1,"b":{"c":2}} gives a = 1 and b = {"c":2}.
                        row[n.getValue()] = v == null || v.isNull() ? null : v.isValueNode() ? v.asText() : v.toString();
                    }
                    rows.values.add(row);
                }
                return rows;
            }
            TableOptions options = TableOptions.load(output, config, null, settings);
            CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(getDelimiter(options)).get();
            for (CSVRecord record : format.parse(new StringReader(text))) {
                String[] row = record.values();
                // With headers on, the first record names the columns and is not pushed as a row.
                if (rows.names == null && options.includeHeader()) {
                    rows.names = row;
                    continue;
                }
                if (rows.names == null) {
                    // Without a header, the names come from the first record's width: three fields
                    // give Col1, Col2 and Col3, and wider later rows keep only those names.
                    rows.names = new String[row.length];
                    for (int i = 0; i < row.length; i++)
                        rows.names[i] = "Col" + (i + 1);
                }
                rows.values.add(row);
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure, malformed JSON included, becomes an RSBException naming
            // the URI.
            throw new RSBException("ReadOperation", "Could not read " + uri + ": " + ErrorMessages.getMessage(e));
        }
        if (rows.names == null)
            rows.names = new String[0];
        return rows;
    }

    /** The content of the file at uri, fetched through the storage its URI names. */
    static byte[] readContent(RSBContext context, RSBItem item, String uri) throws RSBException {
        RSBItem source = context.createItem();
        // The attributes go onto a fresh item, so setting the connection values and URI leaves the
        // caller's item as it was.
        StringUtils.copyAttributes(item, source, false);
        ConnectionStringParser.applyConnection(source, (Connection) context.getObject("connection"));
        source.setAttr("URI", uri);
        FileListing listing = new FileListing(context, source);
        StorageSession session = new StorageSession(listing);
        FileLister lister = StorageProviderFactory.getInstance().createProvider(listing, session);
        try {
            String path = listing.getPath();
            // The file name is the part after the last '/'; a path with no '/' is its own name,
            // since lastIndexOf gives -1.
            lister.download(new FileEntry(listing.getType(), path, path.substring(path.lastIndexOf('/') + 1), true));
        } finally {
            // The lister is closed even when the download fails; the bytes are taken from the
            // session afterwards.
            lister.close();
        }
        return session.toByteArray();
    }
}
