package SolriDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Runs one query on a provider: prepare(), then createReader() for its rows. The tables the query
 * names are resolved to their schemas, keyed by lower-case table name.
 */
public abstract class QueryExecutor {
    protected QueryProvider provider;
    protected SqlStatement query;
    protected Query table;
    protected Map<String, TableSchema> tableSchemas;
    private Object[] parameters;

    public void useQuery(SqlStatement query) {
        setQuery(query);
    }

    public void useProvider(QueryProvider provider) {
        this.provider = provider;
    }

    public void useParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public void setQuery(SqlStatement query) {
        this.query = query;
    }

    public Object[] getParameters() {
        return parameters;
    }

    protected void prepare() throws Exception {
    }

    /** The table of the query, and its schema when its database knows it (has columns). */
    protected void resolveTables() throws Exception {
        table = query.getTable();
        tableSchemas = new Hashtable<String, TableSchema>();
        if (table != null) {
            TableSchema schema = provider.getTableSchema(table);
            if (schema.getColumnCount() > 0)
                tableSchemas.put(table.getName().toLowerCase(), schema);
        }
    }

    /** Sends the query to the provider, its literals and parameters as values. */
    protected ResultSet createReader() throws Exception {
        List<Object> values = new ArrayList<Object>();
        String sql = SqlBuilder.create().setStatement(query).build(values, parameters);
        return provider.executeQuery(query.getTable(), sql, values.toArray());
    }
}
