package SolriDor;

import java.util.Vector;

/** Rows of a transfer: the columns and, per row, the values in column order. */
public class DataTable {
    private final Column[] columns;
    private final Vector<Vector> rows;

    DataTable(Column[] columns, Vector<Vector> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public Column[] getColumns() {
        return columns;
    }

    public Vector<Vector> getRows() {
        return rows;
    }
}
