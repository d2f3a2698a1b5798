package SolriDor;

import java.util.Hashtable;

/** A driver connection: the properties of its connection string ("Name=value;Name=value"). */
public class DbConnection {
    final Hashtable<String, String> properties = new Hashtable<String, String>();

    public DbConnection(String connectionString) {
        for (String pair : StringUtils.split(connectionString, true, ";")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                properties.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
        }
    }

    /** The property's value, matched without regard to case; null when it is not set. */
    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }
}
