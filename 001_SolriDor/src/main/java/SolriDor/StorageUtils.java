package SolriDor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers of the storage back-ends. */
public class StorageUtils {
    private static final Pattern DATE_RULE = Pattern.compile("((?:Created|Modified)Date)\\s*(>=|<=|>|<)(.+)", Pattern.CASE_INSENSITIVE);

    /**
     * An empty list for the listing's entries, keeping the files that its option IncludeFiles allows:
     * a comma-separated list of extensions ("TXT"), wildcards ("*.csv"), NOEXT, and date rules
     * ("ModifiedDate>=2024-01-01", "CreatedDate<..."). CSV files are always among them. Without the
     * option every entry is kept.
     */
    public static FilteredFileList createFileList(FileListing listing) {
        ArrayList<FilterRule> include = new ArrayList<FilterRule>();
        Object option = listing.getOption("IncludeFiles");
        for (String value : StringUtils.split(option == null ? null : option.toString(), true, ",")) {
            FilterRule rule = new FilterRule();
            value = value.trim();
            Matcher date = DATE_RULE.matcher(value);
            if (date.matches()) {
                rule.isDate = true;
                rule.field = date.group(1).toLowerCase().startsWith("c") ? "CreatedDate" : "ModifiedDate";
                String op = date.group(2);
                rule.operator = op.equals(">=") ? ComparisonOperator.BIGGER_EQUAL : op.equals(">") ? ComparisonOperator.BIGGER
                    : op.equals("<") ? ComparisonOperator.SMALLER : ComparisonOperator.SMALLER_EQUAL;
                rule.value = DateTimeValue.parse(date.group(3).trim());
            } else {
                rule.value = value;
            }
            include.add(rule);
        }
        if (!include.isEmpty()) {
            FilterRule csv = new FilterRule();
            csv.value = "CSV";
            include.add(csv);
        }
        return new FilteredFileList(include, new ArrayList<FilterRule>(), !include.isEmpty());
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
