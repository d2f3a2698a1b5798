package SolriDor;

import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * The settings of a connection as the file driver reads them, and its tables and temporary tables.
 * The host engine keeps the tables; the runner has none, so every lookup says the table does not
 * exist.
 */
public class DataSource {
    private final DbConnection connection;

    /** Without a connection: no settings. */
    public DataSource() {
        this(new DbConnection(""));
    }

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

    public ResultItems getTable(Query table) throws RSBException {
        throw new RSBException("500", "The table [" + table.getName() + "] does not exist.");
    }

    public RSBItem[] getTempItems(String name) throws RSBException {
        throw new RSBException("500", "The temporary table [" + name + "#TEMP] does not exist.");
    }

    public void dropTemp(String name) throws RSBException {
        throw new RSBException("500", "The temporary table [" + name + "] does not exist.");
    }
}
