package SolriDor;

/** A parsed SQL query: its source, its filter and the queries joined to it by a set operator. */
public class SqlStatement extends Context {
    TableNode source;
    Filter filter;
    UnionClause union;

    protected SqlStatement() {
        super(null);
    }

    /** Parses one SELECT statement. */
    public static SqlStatement parse(String sql) throws Exception {
        TokenReader tr = new TokenReader(sql);
        SqlStatement statement = SqlParser.parseSelect(tr);
        SqlParser.parseTail(statement, tr);
        return statement;
    }

    public SelectStatement getSelect() {
        return this instanceof SelectStatement ? (SelectStatement) this : null;
    }

    /** The table read from, or null when the source is a nested query. */
    public Query getTable() {
        return source == null ? null : source.getTable();
    }

    public boolean hasSource() {
        return source != null;
    }

    public TableNode getSource() {
        return source;
    }

    public boolean hasFilter() {
        return filter != null;
    }

    public Filter getFilter() {
        return filter;
    }

    public boolean hasUnion() {
        return union != null;
    }

    public UnionClause getUnion() {
        return union;
    }
}
