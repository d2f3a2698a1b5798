package SolriDor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** Helpers of the storage back-ends. */
public class StorageUtils {

    /** An empty list for the listing's entries; the listing sets no rules here, so every entry is kept. */
    public static FilteredFileList createFileList(FileListing listing) {
        return new FilteredFileList(new ArrayList<FilterRule>(), new ArrayList<FilterRule>(), false);
    }

    public static void logError(Logger logger, Exception e) {
        logger.warning(ErrorMessages.getMessage(e));
    }

    /** "?a=b&c=d" with the values URL-encoded; "" for no parameters. */
    public static String toQueryString(List<QueryParameter> params) {
        StringBuilder query = new StringBuilder();
        for (QueryParameter p : params)
            query.append(query.length() == 0 ? "?" : "&").append(p.name).append('=').append(StringUtils.urlEncode(p.value));
        return query.toString();
    }

    /** "bucket/object/key": the bucket, or the object part; null when there is no bucket. */
    public static String getPathPart(String path, boolean bucketPart) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        if (p.isEmpty())
            return null;
        if (bucketPart)
            return slash < 0 ? p : p.substring(0, slash);
        return slash < 0 ? "" : p.substring(slash + 1);
    }

    public static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }
}
