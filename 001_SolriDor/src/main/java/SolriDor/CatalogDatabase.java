package SolriDor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/** A database of the catalog, kept in the JDBC database its URL names. */
class CatalogDatabase {
    private final String name;
    private final String url;

    public CatalogDatabase(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    Connection connect() throws SQLException {
        return DriverManager.getConnection(url);
    }

    /** Every column of the database's own tables: {table, column, JDBC type}. */
    public Vector getColumns() throws SQLException {
        Vector columns = new Vector();
        try (Connection c = connect(); ResultSet rs = c.getMetaData().getColumns(null, c.getSchema(), null, null)) {
            while (rs.next()) {
                columns.add(new Object[] {rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")});
            }
        }
        return columns;
    }
}
