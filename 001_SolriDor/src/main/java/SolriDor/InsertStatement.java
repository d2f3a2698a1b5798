/*
 * Holds the parts of an INSERT: the target table and its value list, both set after construction.
 */
package SolriDor;

/** INSERT INTO a table: a value for each column assigned. */
public class InsertStatement extends Context {
    private Query table;
    private ExpressionList values;

    public InsertStatement(Database database) {
        super(database);
    }

    public Query getTable() {
        return table;
    }

    /**
     * Also sets the inherited namespace to the same table, so after this call the two always
     * agree.
     */
    public void setTable(Query table) {
        this.table = table;
        this.namespace = table;
    }

    public ExpressionList getValues() {
        return values;
    }

    public void setValues(ExpressionList values) {
        this.values = values;
    }
}
