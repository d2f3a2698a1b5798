package SolriDor;

import java.util.Vector;

/** Builds a DataTable of the given columns and rows; each row must have one value per column. */
public class DataTableBuilder {
    private Column[] columns = new Column[0];
    private Vector<Vector> rows = new Vector<Vector>();

    /** The context and the source table (null when the rows have none) the rows come from. */
    public DataTableBuilder(ConnectionContext context, Query source) {
    }

    public DataTableBuilder setRows(Column[] columns, Vector<Vector> rows) {
        this.columns = columns;
        this.rows = new Vector<Vector>(rows);
        return this;
    }

    public DataTable build() {
        return new DataTable(columns, rows);
    }
}
