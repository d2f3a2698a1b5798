package SolriDor;

import java.util.Vector;

import belvomex.RSBException;
import belvomex.RSBItem;

/** The connection the host hands to an operation as context object "connection". */
public class Connection extends DbConnection {
    private final Vector<RSBItem> results = new Vector<RSBItem>();

    public Connection(String connectionString) {
        super(connectionString);
    }

    /**
     * The gate an operation passes before it touches the local disk ("diskio"). Nothing in the
     * code limits that access, so every operation passes.
     */
    public void checkAccess(String feature, String operation) throws RSBException {
    }

    /** The connection's settings, tables and temporary tables. */
    public DataSource getSettings() {
        return new DataSource(this);
    }

    public String getSchemaName() {
        return getSettings().getSchema();
    }

    public String getCatalogName() {
        return getSettings().getCatalog();
    }

    /** The table the connection's query reads (setting "Table"). */
    public TableInfo getTableInfo() {
        return new TableInfo(getProperty("Table"));
    }

    /**
     * The columns of a table or procedure. Their schemas are files of the engine (the Location
     * folder) and none is loaded here, so the result has no columns.
     */
    public ResultMetadata getMetadata(String catalog, String schema, String name) throws RSBException {
        return new ResultMetadata();
    }

    /** The rows that the statements run on this connection gave back, for the driver to read. */
    public Vector<RSBItem> getResults() {
        return results;
    }

    /** Converts the values that readers of this connection hand out. */
    public ValueConverter getConverter() {
        return new ValueConverter();
    }
}
