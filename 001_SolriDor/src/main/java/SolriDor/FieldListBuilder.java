package SolriDor;

import java.util.Vector;

/** Picks the requested table's columns out of a database's columns. */
final class FieldListBuilder {
    private String database;
    private String table;
    private Vector columns;

    public FieldListBuilder(ExecutionContext context) {
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setColumns(Vector columns) {
        this.columns = columns;
    }

    /** A FieldListResult; table names compare without case. */
    public Object build() {
        Vector picked = new Vector();
        for (Object c : columns) {
            if (((String) ((Object[]) c)[0]).equalsIgnoreCase(table)) {
                picked.add(c);
            }
        }
        return new FieldListResult(database, picked);
    }
}
