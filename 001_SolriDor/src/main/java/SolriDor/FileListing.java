package SolriDor;

import java.util.Hashtable;
import java.util.logging.Logger;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** What a storage back-end lists: the operation's context and the settings item with the connection's properties. */
public class FileListing {
    private final RSBContext context;
    private final RSBItem item;
    private final Hashtable<String, Object> options = new Hashtable<String, Object>();

    public FileListing(RSBContext context, RSBItem item) {
        this.context = context;
        this.item = item;
    }

    public RSBContext getContext() {
        return context;
    }

    public RSBItem getItem() {
        return item;
    }

    /** The item's value, else the context connection's. */
    public String getProperty(String name) throws RSBException {
        Object connection = context == null ? null : context.getObject("connection");
        return item.getAttr(name) != null || !(connection instanceof DbConnection) ? item.getAttr(name) : ((DbConnection) connection).getProperty(name);
    }

    public Logger getLogger() {
        return Logger.getLogger("SolriDor.storage");
    }

    /** The storage the item's URI names; the context's connection refines S3. */
    public ConnectionType getType() throws RSBException {
        Object connection = context.getObject("connection");
        return ConnectionUriRegistry.detectType(item.getAttr("URI"), connection instanceof DbConnection ? (DbConnection) connection : null);
    }

    public void setOption(String name, Object value) {
        if (value != null) options.put(name.toLowerCase(), value);
    }

    public Object getOption(String name) {
        return options.get(name.toLowerCase());
    }

    /** The scheme and server of the URI ("sftp://host:22", "gs://"), "" for a local path. */
    public String getBaseUri() throws RSBException {
        return PathUtils.getFolderPrefix(item.getAttr("URI"));
    }

    /** The URI without its base: the path the back-end lists ("/data", "bucket/dir"). */
    public String getPath() throws RSBException {
        return item.getAttr("URI").substring(getBaseUri().length());
    }
}
