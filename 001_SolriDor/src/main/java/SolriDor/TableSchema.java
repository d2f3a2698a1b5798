package SolriDor;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** The columns of a table as its database describes them: name, java.sql.Types type, key or not. */
public class TableSchema {
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> types = new ArrayList<Integer>();
    private final List<Boolean> keys = new ArrayList<Boolean>();

    /** Reads the table's columns and primary key; a table the metadata does not know has no columns. */
    public TableSchema(DatabaseMetaData md, Query table) throws SQLException {
        List<String> pk = new ArrayList<String>();
        java.sql.ResultSet rs = md.getPrimaryKeys(table.getCatalog(), table.getSchema(), table.getName());
        try {
            while (rs.next())
                pk.add(rs.getString("COLUMN_NAME"));
        } finally {
            rs.close();
        }
        rs = md.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
        try {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
                types.add(rs.getInt("DATA_TYPE"));
                keys.add(pk.contains(rs.getString("COLUMN_NAME")));
            }
        } finally {
            rs.close();
        }
    }

    public int getColumnCount() {
        return names.size();
    }

    public String getColumnName(int i) {
        return names.get(i);
    }

    public int getColumnType(int i) {
        return types.get(i);
    }

    public boolean isKey(int i) {
        return keys.get(i);
    }
}
