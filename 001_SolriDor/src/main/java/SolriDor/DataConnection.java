package SolriDor;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A database of a transfer or sync over JDBC: it opens the connection its settings name (URL, User,
 * Password), renders and runs the statements of the transfer, and merges staging tables into their
 * destinations. Dialects override what their database does otherwise.
 */
public class DataConnection implements SchemaProvider {
    protected final DbConnection settings;
    protected ConnectionOptions options;
    public ConnectionContext context;
    protected java.sql.Connection connection;
    private final Object lock = new Object();

    public DataConnection(DbConnection settings) {
        this.settings = settings;
        this.options = new ConnectionOptions(settings.getProperty("Password"), settings.getProperty("User"));
    }

    /** Connects when openInterface is set; without it only the options are prepared. */
    protected void open(boolean openInterface) throws Exception {
        if (openInterface && connection == null) {
            connection = DriverManager.getConnection(settings.getProperty("URL"), settings.getProperty("User"), settings.getProperty("Password"));
            context = new ConnectionContext();
        }
    }

    public void close() throws SQLException {
        if (connection != null)
            connection.close();
        connection = null;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    /** Names this connection in log lines. */
    public String getConnectionId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    public Object getLock() {
        return lock;
    }

    /**
     * The table as the database stores its name: the parts are folded the way the database folds
     * unquoted names, so a table created here is found by plain SQL too. A table made here need not
     * exist yet (create).
     */
    public Query resolveTable(Query table, boolean create) throws SQLException {
        DatabaseMetaData md = getMetaData();
        return new Query(fold(md, table.getCatalog()), fold(md, table.getSchema()), fold(md, table.getName()));
    }

    private static String fold(DatabaseMetaData md, String name) throws SQLException {
        if (name == null)
            return null;
        if (md.storesLowerCaseIdentifiers())
            return name.toLowerCase();
        if (md.storesUpperCaseIdentifiers())
            return name.toUpperCase();
        return name;
    }

    /** The name with each part quoted the database's way. */
    public String quote(Query table) throws SQLException {
        String q = getMetaData().getIdentifierQuoteString().trim();
        return table.quote(q.isEmpty() ? '\0' : q.charAt(0), q.isEmpty() ? '\0' : q.charAt(0));
    }

    public String quote(String column) throws SQLException {
        return quote(new Query(column));
    }

    /** PostgreSQL's COPY serves as bulk copy; other databases load through prepared inserts (null). */
    public BulkCopy createBulkCopy(TransferOptions options) throws SQLException {
        if (connection.isWrapperFor(org.postgresql.PGConnection.class))
            return new BulkCopy(this, connection.unwrap(org.postgresql.PGConnection.class).getCopyAPI());
        return null;
    }

    private boolean loadCommits;

    /** A load runs as one transaction, unless a transaction is already open. */
    public void beginLoad(Query table) throws SQLException {
        loadCommits = connection.getAutoCommit();
        if (loadCommits)
            connection.setAutoCommit(false);
    }

    public void endLoad(Query table) throws SQLException {
        if (loadCommits) {
            loadCommits = false;
            try {
                connection.commit();
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }

    /** Creates target with the columns of source and no rows; an existing target is dropped first when replace is set. */
    public Query createTableLike(Query source, Query target, boolean replace, TransferOptions options) throws Exception {
        target = resolveTable(target, true);
        prepareTable(target, replace);
        execute("CREATE TABLE " + quote(target) + " AS SELECT * FROM " + quote(source) + " WHERE 1 = 0");
        return target;
    }

    /** The SQL text of a statement; an INSERT's values are its parameters (@pN), written as JDBC markers. */
    public String formatStatement(Context stmt) throws Exception {
        if (stmt instanceof InsertStatement) {
            InsertStatement insert = (InsertStatement) stmt;
            StringBuilder cols = new StringBuilder();
            StringBuilder values = new StringBuilder();
            for (Object o : insert.getValues()) {
                ColumnAssignment a = (ColumnAssignment) o;
                if (cols.length() > 0) {
                    cols.append(", ");
                    values.append(", ");
                }
                cols.append(quote(a.getColumn()));
                values.append('?');
            }
            return "INSERT INTO " + quote(insert.getTable()) + " (" + cols + ") VALUES (" + values + ")";
        }
        return stmt.toString();
    }

    /**
     * java.sql.Types code to the type a created column gets: standard SQL names, which PostgreSQL,
     * MariaDB and H2 all take (their own type info does not serve: PostgreSQL lists "name" first for
     * VARCHAR). native would ask for a database's own names; no database here needs them.
     */
    public Map<Integer, String> getTypeMapping(boolean nativeNames) {
        Map<Integer, String> map = new Hashtable<Integer, String>();
        for (int t : new int[] { Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGVARCHAR })
            map.put(t, "VARCHAR(4000)");
        for (int t : new int[] { Types.TINYINT, Types.SMALLINT, Types.INTEGER })
            map.put(t, "INTEGER");
        for (int t : new int[] { Types.REAL, Types.FLOAT, Types.DOUBLE })
            map.put(t, "DOUBLE PRECISION");
        map.put(Types.BIGINT, "BIGINT");
        map.put(Types.DECIMAL, "DECIMAL(38,10)");
        map.put(Types.NUMERIC, "DECIMAL(38,10)");
        map.put(Types.BIT, "BOOLEAN");
        map.put(Types.BOOLEAN, "BOOLEAN");
        map.put(Types.DATE, "DATE");
        map.put(Types.TIME, "TIME");
        map.put(Types.TIMESTAMP, "TIMESTAMP");
        return map;
    }

    public void beginTransaction() throws SQLException {
        connection.setAutoCommit(false);
    }

    public void commit() throws SQLException {
        connection.commit();
        connection.setAutoCommit(true);
    }

    public void rollback() throws SQLException {
        connection.rollback();
        connection.setAutoCommit(true);
    }

    /**
     * Upserts the rows of source into target: MERGE on the key column (options.keyColumn, else the
     * target's primary key); without a key every row is inserted.
     */
    public void mergeTables(Query source, Query target, TransferOptions options) throws Exception {
        List<String> keys = keyColumns(target, options);
        List<String> cols = mergeColumns(source, options);
        if (keys.isEmpty()) {
            execute(insertSelect(source, target, cols));
            return;
        }
        StringBuilder set = new StringBuilder();
        StringBuilder list = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (String c : cols) {
            String q = quote(c);
            if (!containsIgnoreCase(keys, c))
                set.append(set.length() > 0 ? ", " : "").append(q).append(" = S.").append(q);
            list.append(list.length() > 0 ? ", " : "").append(q);
            values.append(values.length() > 0 ? ", " : "").append("S.").append(q);
        }
        String sql = "MERGE INTO " + quote(target) + " D USING " + quote(source) + " S ON " + keyMatch(keys, "D", "S")
                + (set.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + set : "")
                + " WHEN NOT MATCHED THEN INSERT (" + list + ") VALUES (" + values + ")";
        execute(sql);
    }

    /** For databases without MERGE: the target rows that match a source row by key take its values, then the other source rows are inserted. */
    public void alternateMergeTables(Query source, Query target, TransferOptions options) throws Exception {
        List<String> keys = keyColumns(target, options);
        List<String> cols = mergeColumns(source, options);
        if (keys.isEmpty()) {
            execute(insertSelect(source, target, cols));
            return;
        }
        String match = " FROM " + quote(source) + " S WHERE " + keyMatch(keys, quote(target), "S");
        StringBuilder set = new StringBuilder();
        for (String c : cols)
            if (!containsIgnoreCase(keys, c))
                set.append(set.length() > 0 ? ", " : "").append(quote(c)).append(" = (SELECT S.").append(quote(c)).append(match).append(')');
        if (set.length() > 0)
            execute("UPDATE " + quote(target) + " SET " + set + " WHERE EXISTS (SELECT 1" + match + ")");
        execute(insertSelect(source, target, cols) + " S WHERE NOT EXISTS (SELECT 1 FROM " + quote(target) + " D WHERE " + keyMatch(keys, "D", "S") + ")");
    }

    String insertSelect(Query source, Query target, List<String> cols) throws SQLException {
        StringBuilder list = new StringBuilder();
        for (String c : cols)
            list.append(list.length() > 0 ? ", " : "").append(quote(c));
        return "INSERT INTO " + quote(target) + " (" + list + ") SELECT " + list + " FROM " + quote(source);
    }

    /** The columns of source that the merge sets: those the transfer maps (options.mappedColumns), else all. */
    private List<String> mergeColumns(Query source, TransferOptions options) throws SQLException {
        List<String> cols = columnNames(source);
        if (options != null && options.mappedColumns != null) {
            List<String> mapped = new ArrayList<String>();
            for (Column c : options.mappedColumns)
                mapped.add(c.getName());
            cols.removeIf(c -> !containsIgnoreCase(mapped, c));
        }
        return cols;
    }

    private String keyMatch(List<String> keys, String left, String right) throws SQLException {
        StringBuilder on = new StringBuilder();
        for (String k : keys)
            on.append(on.length() > 0 ? " AND " : "").append(left).append('.').append(quote(k)).append(" = ").append(right).append('.').append(quote(k));
        return on.toString();
    }

    private static boolean containsIgnoreCase(List<String> list, String s) {
        for (String x : list)
            if (x.equalsIgnoreCase(s))
                return true;
        return false;
    }

    private List<String> keyColumns(Query table, TransferOptions options) throws SQLException {
        List<String> keys = new ArrayList<String>();
        if (options != null && !StringUtils.isNullOrEmpty(options.keyColumn)) {
            keys.add(options.keyColumn);
            return keys;
        }
        java.sql.ResultSet rs = getMetaData().getPrimaryKeys(table.getCatalog(), table.getSchema(), table.getName());
        try {
            while (rs.next())
                keys.add(rs.getString("COLUMN_NAME"));
        } finally {
            rs.close();
        }
        return keys;
    }

    List<String> columnNames(Query table) throws SQLException {
        List<String> cols = new ArrayList<String>();
        java.sql.ResultSet rs = getMetaData().getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
        try {
            while (rs.next())
                cols.add(rs.getString("COLUMN_NAME"));
        } finally {
            rs.close();
        }
        return cols;
    }

    /** The table of the rows a source deleted: its key columns from the filter source, in a temporary table. */
    public Query createDeleteFilter(Query query, String filterId, ArrayList<String> pkColumns) throws Exception {
        Query result = new Query(query.getCatalog(), query.getSchema(), "t_temp_delete_" + buildTempSuffix(query.getCatalog(), query.getSchema(), query.getName()));
        prepareTable(result, true);
        createTableFrom(result, filterId, pkColumns, true);
        return result;
    }

    /** The set parts joined by "_", each reduced to letters, digits and "_". */
    public String buildTempSuffix(String catalog, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { catalog, schema, table }) {
            if (StringUtils.isNullOrEmpty(part))
                continue;
            if (sb.length() > 0)
                sb.append('_');
            sb.append(part.replaceAll("\\W", "_"));
        }
        return sb.toString();
    }

    /** Drops the table when it exists and drop is set. */
    public void prepareTable(Query table, boolean drop) throws Exception {
        table = resolveTable(table, false);
        if (drop && TableUtils.tableExists(this, table))
            TableUtils.dropTable(this, table);
    }

    /** Creates table from the rows of source (a table name): the given columns, or all when null. */
    public void createTableFrom(Query table, String source, ArrayList<String> columns, boolean temporary) throws Exception {
        StringBuilder list = new StringBuilder();
        if (columns == null)
            list.append('*');
        else
            for (String c : columns)
                list.append(list.length() > 0 ? ", " : "").append(quote(c));
        CreateStatement create = new CreateStatement(temporary ? "TEMPORARY" : "", quote(resolveTable(table, true)), "AS SELECT " + list + " FROM " + source);
        execute(formatStatement(create));
    }

    /** Sets colName true in the rows of table whose key is in the filter table. */
    public String buildMarkDeletedStatement(Query query, String colName, String filterName, ArrayList<String> pkColumns) throws Exception {
        StringBuilder match = new StringBuilder();
        for (String k : pkColumns)
            match.append(match.length() > 0 ? " AND " : "").append("S.").append(k).append(" = ").append(query.getFullName()).append('.').append(k);
        return "UPDATE " + query.getFullName() + " SET " + colName + " = " + formatLiteral(Boolean.TRUE, Types.BOOLEAN, 0)
                + " WHERE EXISTS (SELECT 1 FROM " + filterName + " S WHERE " + match + ")";
    }

    /** A value as SQL literal text of the given java.sql.Types type; the callers here give booleans, other values become quoted text. */
    public String formatLiteral(Object value, int sqlType, int scale) {
        if (value == null)
            return "NULL";
        if (sqlType == Types.BIT || sqlType == Types.BOOLEAN)
            return Boolean.parseBoolean(value.toString()) ? "TRUE" : "FALSE";
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /** Runs the request's SQL; the update count, or -1 for a result. */
    public int executeCommand(CommandRequest request, Object parameters, int timeout) throws Exception {
        SqlCommand command = request.getCommand();
        PreparedStatement st = connection.prepareStatement(command.getSql());
        try {
            st.setQueryTimeout(timeout);
            return st.execute() ? -1 : st.getUpdateCount();
        } finally {
            st.close();
        }
    }

    int execute(String sql) throws Exception {
        return executeCommand(new CommandRequest(new SqlCommand(sql, null, StatementKind.UNKNOWN), 1), null, 0);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }
}
