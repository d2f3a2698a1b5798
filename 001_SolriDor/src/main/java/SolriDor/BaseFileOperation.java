package SolriDor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Logger;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/** The base of the file-driver operations: the context, the input item, the connection and its settings. */
public abstract class BaseFileOperation implements RSBOperation {
    protected RSBContext output;
    protected RSBItem config;
    protected Connection connection;
    protected DataSource settings;
    protected Object properties;
    protected int pageSize;
    private final HashSet<String> reported = new HashSet<String>();

    public void init(RSBContext ctx) throws RSBException {
        output = ctx;
        config = ctx.getInputItem();
        connection = (Connection) ctx.getObject("connection");
        settings = connection == null ? new DataSource() : connection.getSettings();
        properties = settings;
        pageSize = StringUtils.toInt(config.getAttr("PageSize"), 100);
    }

    /** A new read: every file may be reported again. */
    public void reset() {
        reported.clear();
    }

    /** The URIs whose file names pass the IncludeFiles rules. */
    public String[] filterUris(String[] uris) throws RSBException {
        FileListing listing = new FileListing(output, config);
        listing.setOption("IncludeFiles", TableOptions.load(output, config, null, settings).includeFiles);
        FilteredFileList kept = StorageUtils.createFileList(listing);
        ArrayList<String> result = new ArrayList<String>();
        for (String uri : uris)
            if (kept.addFiltered(new FileEntry(ConnectionType.UNKNOWN, uri, uri.substring(uri.lastIndexOf('/') + 1), true)))
                result.add(uri);
        return result.toArray(new String[0]);
    }

    /** Logs a file that could not be read, once per file. */
    public void reportError(String uri, String message) {
        if (reported.add(uri))
            Logger.getLogger("SolriDor.file").warning(uri + ": " + message);
    }

    /** The name of the file at the item's uri without its extension, or def when there is none. */
    public String getTableName(RSBItem item, String def) throws RSBException {
        String uri = item.getAttr("uri");
        if (StringUtils.isNullOrEmpty(uri))
            return def;
        String name = uri.substring(Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\')) + 1);
        return name.length() > StringUtils.getExtension(name).length() ? name.substring(0, name.length() - StringUtils.getExtension(name).length()) : def;
    }

    /** Every JSON path must be in the "/json/..." form that JsonPathHelper.normalize gives. */
    public void checkPaths(ArrayList<String> paths, String dataModel) throws RSBException {
        for (String path : paths)
            if (!path.equals("/json") && !path.startsWith("/json/"))
                throw new RSBException("JSONSysTables", "The JSONPath [" + path + "] is not valid for the " + StringUtils.defaultIfEmpty(dataModel, "Document") + " data model.");
    }

    /** FMT: CsvDelimited gives ",", TabDelimited a tab, Delimited(x) gives x. */
    public String getDelimiter(TableOptions options) {
        String fmt = options.format;
        if (fmt.equalsIgnoreCase("TabDelimited"))
            return "\t";
        if (fmt.regionMatches(true, 0, "Delimited(", 0, 10) && fmt.endsWith(")") && fmt.length() > 11)
            return fmt.substring(10, fmt.length() - 1);
        return ",";
    }

    /** A callback that pushes each item a called operation pushes as this context's own output. */
    protected static RSBCallback forwardTo(RSBContext context) {
        return item -> {
            for (String name : item.listAttrs())
                context.setOutput(name, item.getAttr(name));
            context.pushItem();
        };
    }
}
