package SolriDor;

/** WHERE EXISTS (subquery): the subquery that rows must have a match in. */
public class WhereClause implements Cloneable {
    private final SqlStatement exists;

    public WhereClause(SqlStatement exists) {
        this.exists = exists;
    }

    public SqlStatement getExists() {
        return exists;
    }

    @Override
    public Object clone() {
        return new WhereClause(exists);
    }
}
