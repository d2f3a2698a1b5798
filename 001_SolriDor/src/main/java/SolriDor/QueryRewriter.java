package SolriDor;

/** Rewrites a query for the executor that serves it. */
public class QueryRewriter {
    /** A query over nested queries is served as its innermost query, the one that names the table. */
    public static SqlStatement rewrite(SqlStatement query, QueryExecutor executor) {
        while (query.getTable() == null && query.hasSource() && query.getSource().isNested())
            query = query.getSource().getQuery();
        return query;
    }
}
