package SolriDor;

/** The rows of a DataTable as the text a bulk copy sends, converted by the connection's converter. */
public class TableRows {
    private final DataTable data;
    private final ConnectionContext context;

    public TableRows(DataTable data, ConnectionContext context) {
        this.data = data;
        this.context = context;
    }

    public int size() {
        return data.getRows().size();
    }

    public String getText(int row, int column) {
        return context.converter.convertToString(data.getRows().get(row).get(column));
    }
}
