package SolriDor;

import java.util.Hashtable;
import java.util.Map;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** Checks of the file driver's inputs, and the connection's values put on an item. */
public class ConnectionStringParser {

    /** A table list needs a URI, from the input or the connection. */
    public static boolean checkInputs(RSBContext context) throws RSBException {
        return hasUri(context, "URI");
    }

    /** The aggregate view needs the URI of its files. */
    public static boolean checkAggregateInputs(RSBContext context) throws RSBException {
        return hasUri(context, "URI");
    }

    /** JSON tables need a document: a URI or a metadata discovery URI. */
    public static boolean checkOutput(RSBContext context) throws RSBException {
        return hasUri(context, "URI") || hasUri(context, "MetadataDiscoveryURI");
    }

    private static boolean hasUri(RSBContext context, String name) throws RSBException {
        Object connection = context.getObject("connection");
        return !StringUtils.isNullOrEmpty(context.getInput(name))
            || connection instanceof DbConnection && !StringUtils.isNullOrEmpty(((DbConnection) connection).getProperty(name));
    }

    /** Copies the connection's properties (names in lower case) onto the item where it has none. */
    public static void applyConnection(RSBItem item, Connection connection) throws RSBException {
        if (connection == null)
            return;
        for (Map.Entry<String, String> p : connection.properties.entrySet())
            if (item.getAttr(p.getKey()) == null)
                item.setAttr(p.getKey(), p.getValue());
    }

    /**
     * "Name=value;Name=value" to a table; a value may be quoted with ' or " to hold ';'. Names are
     * trimmed, and lower-cased when lowerCaseNames is set.
     */
    public static Hashtable parse(String connectionString, boolean lowerCaseNames) {
        Hashtable props = new Hashtable();
        String s = connectionString == null ? "" : connectionString;
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            int semi = s.indexOf(';', i);
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                i = semi < 0 ? s.length() : semi + 1;
                continue;
            }
            String name = s.substring(i, eq).trim();
            int start = eq + 1;
            while (start < s.length() && s.charAt(start) == ' ')
                start++;
            String value;
            if (start < s.length() && (s.charAt(start) == '"' || s.charAt(start) == '\'')) {
                int close = s.indexOf(s.charAt(start), start + 1);
                if (close < 0)
                    close = s.length();
                value = s.substring(start + 1, close);
                semi = s.indexOf(';', close);
            } else {
                semi = s.indexOf(';', start);
                value = s.substring(start, semi < 0 ? s.length() : semi).trim();
            }
            if (name.length() > 0)
                props.put(lowerCaseNames ? name.toLowerCase() : name, value);
            i = semi < 0 ? s.length() : semi + 1;
        }
        return props;
    }
}
