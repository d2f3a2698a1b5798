package SolriDor;

/** Base of a parsed SQL statement: the table it works on and the database it was parsed for. */
public abstract class Context {
    protected Query namespace;
    protected String tableName;
    protected Database database;

    protected Context(Database database) {
        this.database = database;
    }

    public void writeTo(Visitor visitor) throws Exception {
        visitor.visit(this);
    }

    /** The table the statement works on. */
    public Query getTable() {
        return namespace;
    }

    /** The WHERE condition; a statement without one returns null. */
    public Filter getCondition() {
        return null;
    }

    public void setCondition(Filter filter) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " takes no condition.");
    }

    public void addCondition(Filter filter) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " takes no condition.");
    }

    protected void copyFrom(Context item) {
        namespace = item.namespace;
        tableName = item.tableName;
        database = item.database;
    }
}
