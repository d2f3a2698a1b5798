package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** Path and URI helpers of the file driver. */
public class PathUtils {

    /**
     * The part of a URI that a listing's paths do not carry: the scheme and server of a server URI
     * ("sftp://host:22/data" gives "sftp://host:22"), the scheme of a storage whose path starts with
     * its bucket or folder ("gs://bkt/a" gives "gs://"), "" for a local path.
     */
    public static String getFolderPrefix(String uri) {
        ConnectionType type = ConnectionUriRegistry.detectType(uri, null);
        if (type == ConnectionType.LOCAL_FILE || type == ConnectionType.UNKNOWN || type == ConnectionType.CUSTOM_STREAM)
            return "";
        int start = uri.indexOf("://") + 3;
        switch (type) {
            case FTP: case FTPS: case SFTP: case HTTP: case HTTPS: case WEBHDFS: case WEBHDFSS: case ADL: case ABFS: case ABFSS:
                int slash = uri.indexOf('/', start);
                return slash < 0 ? uri : uri.substring(0, slash);
            default:
                return uri.substring(0, start);
        }
    }

    /**
     * Splits "dir/sub/name" into "dir/sub" and "name"; a path ending in a separator has an empty
     * name, a path without one an empty directory, "/name" the root "/". unixStyle: only "/" separates, else "\" too.
     */
    public static void splitPath(String path, Buffer dir, Buffer name, boolean unixStyle) {
        int cut = unixStyle ? path.lastIndexOf('/') : Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        dir.set(cut < 0 ? "" : cut == 0 ? path.substring(0, 1) : path.substring(0, cut));
        name.set(path.substring(cut + 1));
    }

    /** 0 when the name can be a table: not empty and not a hidden file (".name"); 1 and 2 otherwise. */
    public static int validate(String name) {
        if (StringUtils.isNullOrEmpty(name))
            return 1;
        return name.startsWith(".") || name.contains("/.") ? 2 : 0;
    }

    /** Sets the item's URI to the resolved form: a local path without "file://" and absolute. */
    public static void resolveUri(RSBContext context, RSBItem item, Connection connection) throws RSBException {
        String[] resolved = resolveUri(item.getAttr("URI"), context, item, false);
        if (resolved != null)
            item.setAttr("URI", resolved[0]);
    }

    /** The resolved form of the URI as the first element; null when there is no URI. */
    public static String[] resolveUri(String uri, RSBContext context, RSBItem item, boolean download) {
        if (StringUtils.isNullOrEmpty(uri))
            return null;
        if (ConnectionUriRegistry.detectType(uri, null) == ConnectionType.LOCAL_FILE) {
            if (StringUtils.startsWith(uri, "file://", true))
                uri = uri.substring(7);
            uri = StringUtils.getAbsolutePath(uri);
        }
        return new String[] { uri };
    }

    /** Whether a read puts its errors in the result set (PushErrorsInResultSet) instead of failing. */
    public static boolean checkPushErrors(RSBContext context, RSBItem item, Connection connection, Object properties) throws RSBException {
        String value = item.getAttr("PushErrorsInResultSet");
        return StringUtils.toBoolean(value != null || connection == null ? value : connection.getProperty("PushErrorsInResultSet"), false);
    }
}
