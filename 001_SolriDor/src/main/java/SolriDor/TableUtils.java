package SolriDor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belvomex.RSBContext;

/** Table helpers. */
public class TableUtils {
    /**
     * The host engine keeps the at-rest protection settings and their keys; the code base does not show
     * where, so the context's files are plain (protection off, level 2).
     */
    public static ProtectionSettings getProtectionSettings(RSBContext context) {
        return new ProtectionSettings();
    }

    /** The columns that a mapping uses, in mapping order: columns[mapping[i]] for each mapping[i] other than -1. */
    public static Column[] mapColumns(Column[] columns, Integer[] mapping) {
        List<Column> mapped = new ArrayList<Column>();
        for (int i = 0; i < columns.length; i++)
            if (mapping[i].intValue() != -1)
                mapped.add(columns[mapping[i].intValue()]);
        return mapped.toArray(new Column[0]);
    }

    public static void dropTable(DataConnection conn, Query table) throws Exception {
        conn.execute("DROP TABLE " + conn.quote(table));
    }

    public static boolean tableExists(SchemaProvider provider, Query table) throws Exception {
        ResultSet rs = provider.getMetaData().getTables(table.getCatalog(), table.getSchema(), table.getName(), null);
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    /** CREATE TABLE with a column per given column, its type from the mapping (text when unmapped), and the given primary key. */
    public static void createTable(DataConnection conn, Query table, Column[] columns, Map<Integer, String> typeMapping,
            ArrayList<String> keys, TransferOptions options) throws Exception {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(conn.quote(table)).append(" (");
        for (int i = 0; i < columns.length; i++) {
            String type = typeMapping.get(columns[i].getType());
            sql.append(i > 0 ? ", " : "").append(conn.quote(columns[i].getName())).append(' ')
                    .append(type != null ? type : typeMapping.get(java.sql.Types.VARCHAR));
        }
        if (keys != null && !keys.isEmpty()) {
            sql.append(", PRIMARY KEY (");
            for (int i = 0; i < keys.size(); i++)
                sql.append(i > 0 ? ", " : "").append(conn.quote(keys.get(i)));
            sql.append(')');
        }
        conn.execute(sql.append(')').toString());
    }

    /** Copies every row of from into to, column by column of from. */
    public static void mergeTable(DataConnection conn, Query from, Query to) throws Exception {
        conn.execute(conn.insertSelect(from, to, conn.columnNames(conn.resolveTable(from, false))));
    }

    public static void clearRows(DataConnection conn, Query table) throws Exception {
        conn.execute("DELETE FROM " + conn.quote(table));
    }
}
