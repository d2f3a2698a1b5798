/*
 * Turns a text input into rows from inline XML, inline JSON, a "#temp" reference, or a DataSource
 * table lookup. resolveTable detects inline data by the first and last non-whitespace characters
 * and otherwise asks the DataSource for a table by name. resolveItems trims and normalizes first,
 * tests the string's ends, strips a "#temp" suffix, and never looks up plain table names. Inline
 * XML and JSON go through an XmlReader or JsonReader that fills a ResultCollector. cleanupTemp
 * drops a temp table named by the same kind of input.
 */
package SolriDor;

import java.util.Vector;

import belvomex.RSBItem;

public class TableInputResolver {

    /**
     * These select which end charAtEdge scans from.
     */
    private static final int FIRST_POS = 1;
    private static final int LAST_POS = 2;

    public static ResultItems resolveTable(
            DataSource dataSource,
            String value,
            String tableName,
            String rootElement,
            boolean forceXml,
            boolean forceJson)
            throws Exception {
        // A null or empty input fails at once with error 500.
        if(StringUtils.isNullOrEmpty(value)) {
            throw ErrorFactory.create(
                    "500",
                    "The input for [{0}] was not recognized as a valid table name or aggregate.",
                    new Object[] {tableName});
        }
        if (forceXml || forceJson) {
            // Spaces, tabs, CR and LF are skipped; all-whitespace input gives 0 for both, so
            // neither inline branch matches.
            char c1 = charAtEdge(value, FIRST_POS);
            char c2 = charAtEdge(value, LAST_POS);
            if (forceXml && (('<' == c1 && '>' == c2))) {
                XmlReader r = new XmlReader(new Constants().getContext());
                ResultCollector rc = new ResultCollector();
                r.setHandler(rc);
                r.setFlag(false);
                // The row path is "/Row", or "/Items/Row" when rootElement is "Items".
                r.load(value, (!StringUtils.isNullOrEmpty(rootElement) ? "/" + rootElement : "") + "/Row");
                return new ItemListResult<>(rc.getItems());
            }
            // Text wrapped in {...} or [...] counts as inline JSON, as in resolveItems.
            if (forceJson && (('{' == c1 && '}' == c2) || ('[' == c1 && ']' == c2))) {
                JsonReader r = new JsonReader(new Constants().getContext());
                ResultCollector rc = new ResultCollector();
                r.setHandler(rc);
                r.setFlag(false);
                r.load(value, "/json");
                return new ItemListResult<>(rc.getItems());
            }
        }
        // Anything not parsed inline, including inline text whose force flag is off, is taken as a
        // table name.
        if (dataSource != null) {
            return dataSource.getTable(new Query(value));
        }
        throw ErrorFactory.create(
                "500",
                "The input for [{0}] was not recognized as a valid table name or aggregate.",
                new Object[] {tableName});
    }

    public static RSBItem[] resolveItems(
            DataSource dataSource,
            String value,
            String tableName,
            String rootElement,
            boolean forceXml,
            boolean forceJson)
            throws Exception {
        RSBItem[] results = null;
        // Input that is empty after trimming skips every branch and returns null without error.
        String data = StringUtils.trim(StringUtils.normalize(value));
        boolean isTemp = false;
        boolean isXml = false;
        boolean isJson = false;
        if (!StringUtils.isNullOrEmpty(data)) {
            if (data.startsWith("<") && data.endsWith(">")) {
                isXml = true;
            } else if (data.startsWith("{") && data.endsWith("}") || data.startsWith("[") && data.endsWith("]")) {
                isJson = true;
            } else if (data.toLowerCase().indexOf("#temp") > 0) {
                int pos = data.toLowerCase().indexOf("#temp");
                data = data.substring(0, pos);
                isTemp = true;
            }
            if (isXml && forceXml) {
                XmlReader r = new XmlReader(new Constants().getContext());
                ResultCollector rc = new ResultCollector();
                r.setHandler(rc);
                r.setFlag(false);
                // Bare rows are wrapped so the root path matches: rootElement "Items" turns
                // "<Row>..</Row>" into "<Items><Row>..</Row></Items>". This happens only when the
                // data starts exactly with <Row> or <row>.
                if (!StringUtils.isNullOrEmpty(rootElement)
                        && (data.indexOf("<Row>") == 0 || data.indexOf("<row>") == 0)) {
                    data = "<" + rootElement + ">" + data + "</" + rootElement + ">";
                }
                r.load(data, (!StringUtils.isNullOrEmpty(rootElement) ? "/" + rootElement : "") + "/Row");

                // The collected Vector is copied into an array, casting each entry to RSBItem.
                Vector out = rc.getItems();
                results = new RSBItem[out.size()];
                for (int i = 0; i < out.size(); i++) {
                    results[i] = (RSBItem) out.elementAt(i);
                }
            } else if (isJson && forceJson) {
                JsonReader r = new JsonReader(new Constants().getContext());
                ResultCollector rc = new ResultCollector();
                r.setHandler(rc);
                r.setFlag(false);
                r.load(data, "/json");

                Vector out = rc.getItems();
                results = new RSBItem[out.size()];
                for (int i = 0; i < out.size(); i++) {
                    results[i] = (RSBItem) out.elementAt(i);
                }
            } else if (isTemp && dataSource != null) {
                // transient table
                results = dataSource.getTempItems(data);
            } else {
                // Reached when XML or JSON was detected but its force flag is off, when a temp
                // reference has no data source, or when the input is a plain name.
                throw ErrorFactory.create(
                        "500",
                        "The input for [{0}] was not recognized as a valid table name or aggregate.",
                        new Object[] {tableName});
            }
        }
        return results;
    }

    public static void cleanupTemp(DataSource dataSource, String value) throws Exception {
        String data = StringUtils.trim(StringUtils.normalize(value));
        // The DataSource receives the full string, "#temp" suffix included, unlike resolveItems,
        // which strips it.
        if (data.toLowerCase().indexOf("#temp") > 0) {
            if (dataSource != null) {
                dataSource.dropTemp(data);
            }
        }
    }

    private static boolean isNonWhitespace(char c) {
        return (' ' != c && '\t' != c && '\r' != c && '\n' != c);
    }

    /**
     * Returns 0 when no non-whitespace character exists or pos is neither constant.
     */
    private static char charAtEdge(String str, int pos) {
        int length = str.length();
        if (FIRST_POS == pos) {
            for (int i = 0; i < length; i++) {
                char c = str.charAt(i);
                if (isNonWhitespace(c)) {
                    return c;
                }
            }
        }
        if (LAST_POS == pos) {
            for (int i = (length - 1); i >= 0; i--) {
                char c = str.charAt(i);
                if (isNonWhitespace(c)) {
                    return c;
                }
            }
        }
        return 0;
    }
}
