package SolriDor;

/** A parsed SQL query, as the host hands it over (context object "Query"): the table it reads. */
public class SqlStatement {
    Query table;

    public Query getTable() {
        return table;
    }
}
