package SolriDor;

/** A statement handed to a processing step, or an SQL text to run. */
public class SqlCommand {
    private final Context context;
    private String sql;

    public SqlCommand(Context context) {
        this.context = context;
    }

    /** parameters and kind go unused: every caller gives a whole text without parameters. */
    public SqlCommand(String sql, Object[] parameters, StatementKind kind) {
        this(null);
        this.sql = sql;
    }

    public Context getStatement() {
        return context;
    }

    public String getSql() {
        return sql;
    }
}
