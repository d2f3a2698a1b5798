package SolriDor;

import java.util.Vector;

/** The columns of one table for COM_FIELD_LIST: {table, column, JDBC type}. */
final class FieldListResult {
    final String database;
    final Vector columns;

    FieldListResult(String database, Vector columns) {
        this.database = database;
        this.columns = columns;
    }
}
