/*
 * Pairs a column name with the FieldSpec value assigned to it; both are fixed at construction.
 */
package SolriDor;

/** column = value in an INSERT or UPDATE. */
public class ColumnAssignment {
    private final String column;
    private final FieldSpec value;

    public ColumnAssignment(String column, FieldSpec value) {
        this.column = column;
        this.value = value;
    }

    public String getColumn() {
        return column;
    }

    public FieldSpec getValue() {
        return value;
    }
}
