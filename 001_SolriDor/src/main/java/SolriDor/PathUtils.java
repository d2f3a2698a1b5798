package SolriDor;

/** Path helpers of the file driver and the storage clients. */
public class PathUtils {
    /**
     * Splits "dir/sub/name" into "dir/sub" and "name"; a path ending in a separator has an empty
     * name, a path without one an empty directory. unixStyle: only "/" separates, else "\" too.
     */
    public static void splitPath(String path, Buffer dir, Buffer name, boolean unixStyle) {
        int cut = unixStyle ? path.lastIndexOf('/') : Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        dir.set(cut < 0 ? "" : path.substring(0, cut));
        name.set(path.substring(cut + 1));
    }
}
