/*
 * Holds one listed storage entry. Back-ends build it with the full path and the last segment as
 * its name, and only the path and the attribute table can change after construction.
 */
package SolriDor;

import java.util.Hashtable;

/** A file or folder of a storage: its path, name, kind, times (-1 = unknown) and back-end attributes. */
public class FileEntry {
    private final ConnectionType type;
    private String path;
    private final String name;
    private final boolean file;
    private final long modified;
    private final long created;
    /**
     * The attributes are a Hashtable, so a null name or value passed to setAttribute throws
     * NullPointerException.
     */
    private final Hashtable<String, String> attributes = new Hashtable<String, String>();

    /**
     * The shorter constructors pass -1 for any time they are not given.
     */
    public FileEntry(ConnectionType type, String path, String name, boolean isFile) {
        this(type, path, name, isFile, -1L, -1L);
    }

    public FileEntry(ConnectionType type, String path, String name, boolean isFile, long modified) {
        this(type, path, name, isFile, modified, -1L);
    }

    /** The folder at path on the storage that baseUri names. */
    public FileEntry(String baseUri, String path) {
        // The type comes from baseUri plus path with no connection. Searching for the last '/'
        // before the final character skips a trailing slash: "/data/in/" finds index 5, giving the
        // name "in/", while "/data" gives "data".
        this(ConnectionUriRegistry.detectType(baseUri + path, null), path, path.substring(path.lastIndexOf('/', path.length() - 2) + 1), false);
    }

    public FileEntry(ConnectionType type, String path, String name, boolean isFile, long modified, long created) {
        this.type = type;
        this.path = path;
        this.name = name;
        this.file = isFile;
        this.modified = modified;
        this.created = created;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isDirectory() {
        return !file;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** The path; the entries of a back-end carry no base URI. */
    public String getFullPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public long getCreatedTime() {
        return created;
    }

    public long getModifiedTime() {
        return modified;
    }
}
