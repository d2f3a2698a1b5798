package SolriDor;

/** The connection's settings as the file driver reads them. */
public class DataSource {
    private final DbConnection connection;

    public DataSource(DbConnection connection) {
        this.connection = connection;
    }

    public String get(String name) {
        return connection.getProperty(name);
    }

    public String getCatalog() {
        return connection.getProperty("Catalog");
    }

    public String getSchema() {
        return connection.getProperty("Schema");
    }

    /** The table options come from the same settings. */
    public DataSource getTableSettings() {
        return this;
    }
}
