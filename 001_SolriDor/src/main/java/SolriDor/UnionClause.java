package SolriDor;

/** The set operator and the query that follows it: UNION ALL SELECT ... */
public class UnionClause {
    private final SetOperator operator;
    private final SqlStatement query;

    public UnionClause(SetOperator operator, SqlStatement query) {
        this.operator = operator;
        this.query = query;
    }

    public SetOperator getOperator() {
        return operator;
    }

    public SqlStatement getQuery() {
        return query;
    }
}
