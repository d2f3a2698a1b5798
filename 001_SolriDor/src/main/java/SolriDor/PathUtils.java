package SolriDor;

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
}
