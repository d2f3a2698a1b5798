package SolriDor;

/** The FROM source of a query: a table, or a nested query, with an optional alias. */
public class TableNode extends Context {
    private final SqlStatement query;
    private final String alias;

    public TableNode(Query table, SqlStatement query, String alias) {
        super(null);
        this.namespace = table;
        this.query = query;
        this.alias = alias;
    }

    public SqlStatement getQuery() {
        return query;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isNested() {
        return query != null;
    }

    public void accept(Visitor visitor) throws Exception {
        visitor.visit(this);
    }
}
