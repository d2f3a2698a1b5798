package SolriDor;

/** A statement handed to a processing step, or an SQL text to run with its parameter values. */
public class SqlCommand {
    private final Context context;
    private String sql;
    private Object[] parameters;

    public SqlCommand(Context context) {
        this.context = context;
    }

    public SqlCommand(String sql, Object[] parameters, StatementKind kind) {
        this(null);
        this.sql = sql;
        this.parameters = parameters;
    }

    public Context getStatement() {
        return context;
    }

    public String getSql() {
        return sql;
    }

    /** The values of the text's ? markers in order, or null. */
    public Object[] getParameters() {
        return parameters;
    }
}
