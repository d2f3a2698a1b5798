package SolriDor;

import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * A sys_* table: its columns and rows are read once, at initialize(), from the metadata of the
 * context's connection, then served as a ResultSet.
 */
abstract class SystemTable implements ResultSet {
	protected TableContext context;
	private Column[] columns = new Column[0];
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private int position = -1;

	public void setContext(TableContext context) {
		this.context = context;
	}

	public void initialize() throws Exception {
		read(context.connection.getMetaData());
	}

	/** Reads the rows; a table of one metadata call returns it, others override read. */
	protected java.sql.ResultSet query(DatabaseMetaData md) throws Exception {
		return null;
	}

	protected void read(DatabaseMetaData md) throws Exception {
		add(query(md), true);
	}

	/** Takes the rows of a metadata result, and its columns when first. */
	protected void add(java.sql.ResultSet rs, boolean first) throws Exception {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			if (first) {
				columns = new Column[meta.getColumnCount()];
				for (int i = 0; i < columns.length; i++)
					columns[i] = new Column(meta.getColumnLabel(i + 1).toUpperCase());
			}
			while (rs.next()) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
		} finally {
			rs.close();
		}
	}

	/** For each table of the connection, the rows of one per-table metadata call. */
	protected void addPerTable(DatabaseMetaData md, PerTable call) throws Exception {
		List<String[]> tables = new ArrayList<String[]>();
		java.sql.ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE" });
		try {
			while (rs.next())
				tables.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
		} finally {
			rs.close();
		}
		boolean first = true;
		for (String[] t : tables) {
			add(call.query(t[0], t[1], t[2]), first);
			first = false;
		}
	}

	interface PerTable {
		java.sql.ResultSet query(String catalog, String schema, String table) throws Exception;
	}

	/** A table of fixed columns and the given rows. */
	protected void set(String[] names, List<Object[]> values) {
		columns = new Column[names.length];
		for (int i = 0; i < names.length; i++)
			columns[i] = new Column(names[i]);
		rows.addAll(values);
	}

	public int getColumnCount() {
		return columns.length;
	}

	public void setContext(ReaderContext context) {
	}

	public boolean next() {
		if (position >= rows.size())
			return false;
		return ++position < rows.size();
	}

	public boolean moveTo(int row) {
		position = row;
		return row >= 0 && row < rows.size();
	}

	public void close() {
	}

	public Column[] getColumns() {
		return columns;
	}

	public Object getValue(int column) {
		return rows.get(position)[column];
	}

	public int getRowCount() {
		return rows.size();
	}
}

class CatalogsTable extends SystemTable {
	protected java.sql.ResultSet query(DatabaseMetaData md) throws Exception {
		return md.getCatalogs();
	}
}

class SchemasTable extends SystemTable {
	protected java.sql.ResultSet query(DatabaseMetaData md) throws Exception {
		return md.getSchemas();
	}
}

class TablesTable extends SystemTable {
	protected java.sql.ResultSet query(DatabaseMetaData md) throws Exception {
		return md.getTables(null, null, "%", null);
	}
}

class ProceduresTable extends SystemTable {
	protected java.sql.ResultSet query(DatabaseMetaData md) throws Exception {
		return md.getProcedures(null, null, "%");
	}
}

class TableColumnsTable extends SystemTable {
	protected java.sql.ResultSet query(DatabaseMetaData md) throws Exception {
		return md.getColumns(null, null, "%", "%");
	}
}

class ProcedureParametersTable extends SystemTable {
	protected java.sql.ResultSet query(DatabaseMetaData md) throws Exception {
		return md.getProcedureColumns(null, null, "%", "%");
	}
}

class TableTypesTable extends SystemTable {
	protected java.sql.ResultSet query(DatabaseMetaData md) throws Exception {
		return md.getTableTypes();
	}
}

/** The properties a client may set on the connection, with their defaults. */
class ConnectionPropertiesTable extends SystemTable {
	protected java.sql.ResultSet query(DatabaseMetaData md) throws Exception {
		return md.getClientInfoProperties();
	}
}

/** The columns of each table's unique keys. */
class KeyColumnsTable extends SystemTable {
	protected void read(final DatabaseMetaData md) throws Exception {
		addPerTable(md, (c, s, t) -> md.getIndexInfo(c, s, t, true, false));
	}
}

class PrimaryKeysTable extends SystemTable {
	protected void read(final DatabaseMetaData md) throws Exception {
		addPerTable(md, (c, s, t) -> md.getPrimaryKeys(c, s, t));
	}
}

class ForeignKeysTable extends SystemTable {
	protected void read(final DatabaseMetaData md) throws Exception {
		addPerTable(md, (c, s, t) -> md.getImportedKeys(c, s, t));
	}
}

class IndexesTable extends SystemTable {
	protected void read(final DatabaseMetaData md) throws Exception {
		addPerTable(md, (c, s, t) -> md.getIndexInfo(c, s, t, false, false));
	}
}

/** What the database's SQL accepts. */
class SqlInfoTable extends SystemTable {
	protected void read(DatabaseMetaData md) throws Exception {
		List<Object[]> r = new ArrayList<Object[]>();
		r.add(new Object[] { "IDENTIFIER_QUOTE", md.getIdentifierQuoteString() });
		r.add(new Object[] { "CATALOG_SEPARATOR", md.getCatalogSeparator() });
		r.add(new Object[] { "SEARCH_STRING_ESCAPE", md.getSearchStringEscape() });
		r.add(new Object[] { "SQL_KEYWORDS", md.getSQLKeywords() });
		r.add(new Object[] { "SUPPORTS_TRANSACTIONS", md.supportsTransactions() });
		set(new String[] { "NAME", "VALUE" }, r);
	}
}

/** The product and driver behind the connection. */
class InformationTable extends SystemTable {
	protected void read(DatabaseMetaData md) throws Exception {
		List<Object[]> r = new ArrayList<Object[]>();
		r.add(new Object[] { md.getDatabaseProductName(), md.getDatabaseProductVersion(), md.getDriverName(), md.getDriverVersion() });
		set(new String[] { "PRODUCT", "VERSION", "DRIVER", "DRIVER_VERSION" }, r);
	}
}

/** The client properties set on the connection now. */
class OptionsTable extends SystemTable {
	protected void read(DatabaseMetaData md) throws Exception {
		List<Object[]> r = new ArrayList<Object[]>();
		java.util.Properties p = context.connection.getClientInfo();
		for (String name : p.stringPropertyNames())
			r.add(new Object[] { name, p.getProperty(name) });
		set(new String[] { "NAME", "VALUE" }, r);
	}
}

/*
 * The tables below report state that this back end does not keep (query statistics, sync jobs,
 * identities, schema files, connection parents), so they have their columns and no rows.
 */
class QueryStatsTable extends SystemTable {
	protected void read(DatabaseMetaData md) {
		set(new String[] { "QUERY", "ROWS", "MILLISECONDS" }, new ArrayList<Object[]>());
	}
}

class SyncStatusTable extends SystemTable {
	protected void read(DatabaseMetaData md) {
		set(new String[] { "TABLE", "STATUS", "LAST_SYNC" }, new ArrayList<Object[]>());
	}
}

class IdentityTable extends SystemTable {
	protected void read(DatabaseMetaData md) {
		set(new String[] { "TABLE", "IDENTITY" }, new ArrayList<Object[]>());
	}
}

class SchemaFilesTable extends SystemTable {
	protected void read(DatabaseMetaData md) {
		set(new String[] { "NAME", "PATH" }, new ArrayList<Object[]>());
	}
}

class ConnectionHierarchyTable extends SystemTable {
	protected void read(DatabaseMetaData md) {
		set(new String[] { "CONNECTION", "PARENT" }, new ArrayList<Object[]>());
	}
}
