package SolriDor;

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
}
