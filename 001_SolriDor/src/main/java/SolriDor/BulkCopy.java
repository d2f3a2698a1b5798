/*
 * Sends rows to PostgreSQL through COPY FROM STDIN. write quotes the table and column names
 * through the connection, renders every row as one CSV line, and streams the whole text in a
 * single copyIn call. setTable and setColumns must be called before write.
 */
package SolriDor;

import java.io.StringReader;

import org.postgresql.copy.CopyManager;

/** PostgreSQL's COPY FROM STDIN as bulk copy: the rows of one write go as CSV in one COPY. */
public class BulkCopy {
    private final DataConnection conn;
    private final CopyManager copy;
    private Query table;
    private Column[] columns;

    BulkCopy(DataConnection conn, CopyManager copy) {
        this.conn = conn;
        this.copy = copy;
    }

    public void setTable(Query table) {
        this.table = table;
    }

    public void setColumns(Column[] columns) {
        this.columns = columns;
    }

    public String getTableName() throws Exception {
        return conn.quote(table);
    }

    public Column[] getColumns() {
        return columns;
    }

    public void write(TableRows rows) throws Exception {
        StringBuilder list = new StringBuilder();
        for (Column c : columns)
            list.append(list.length() > 0 ? ", " : "").append(conn.quote(c.getName()));
        String sql = "COPY " + getTableName() + " (" + list + ") FROM STDIN WITH (FORMAT csv)";
        StringBuilder csv = new StringBuilder();
        // Example: the values a"b and null become "a""b", followed by a comma and nothing else.
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns.length; c++) {
                String text = rows.getText(r, c);
                // The comma goes before every column but the first, so a null still keeps its
                // field position.
                if (c > 0)
                    csv.append(',');
                // an unquoted empty field is NULL, a quoted one the empty string
                if (text != null)
                    csv.append('"').append(text.replace("\"", "\"\"")).append('"');
            }
            // Each row ends with a newline, which closes its CSV record.
            csv.append('\n');
        }
        copy.copyIn(sql, new StringReader(csv.toString()));
    }
}
