package SolriDor;

import java.util.Map;

import belvomex.RSBException;
import belvomex.RSBItem;

/** Connection-string helpers. */
public class ConnectionStringParser {

    /** Copies the connection's properties (names in lower case) onto the item where it has none. */
    public static void applyConnection(RSBItem item, Connection connection) throws RSBException {
        if (connection == null)
            return;
        for (Map.Entry<String, String> p : connection.properties.entrySet())
            if (item.getAttr(p.getKey()) == null)
                item.setAttr(p.getKey(), p.getValue());
    }
}
