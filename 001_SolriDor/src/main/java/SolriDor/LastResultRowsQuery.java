package SolriDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Answers queries on the last results from the stored rows
 * if the source does not provide such functionality
 * 
 */
class LastResultRowsQuery extends QueryExecutor {
	/**
	 * Set in prepare() when the stored rows lack a selected column and the query was rewritten to
	 * read the table. createReader() then runs that query instead of using the stored rows.
	 */
	private boolean metadataQueried = false;

	/**
	 * Providers with native last-result support skip all of this; createReader() then runs the
	 * query directly.
	 */
	@Override
	protected void prepare() throws Exception {
		// provider supports last result queries -> no need to do this workaround
		// (this is the code path for providers that do NOT support the
		// query for last results natively)
		if (provider.hasCapability(
							ProviderCapability.SupportLastResultQuery,
							false)) {
			return;
		}

		super.prepare();

		resolveTables();

		String tableName = table == null ? null : table.getName();
		TableSchema tableCols = null;
		if (tableSchemas != null && tableName != null) {
			// Schemas are keyed by lower-case table name.
			String tableKey = tableName.toLowerCase();
			if (tableSchemas.containsKey(tableKey)) {
				tableCols = tableSchemas.get(tableKey);
			}
		}

		SelectStatement select = query.getSelect();
		if (select != null && select.isLastResultQuery()) {
			// fetch the stored rows of the last result
			List<RSBItem> items = fetchRows();
			if (items != null && items.size() > 0) {
				// Only the first stored row is checked for the selected columns, and its key
				// values build the WHERE clause.
				RSBItem row = items.get(0);
				if (tableCols != null && query.getSelect().getColumns().size() > 0) {
					// a selected column missing from the stored rows requires a query against the table
					for (SelectColumn col : query.getSelect().getColumns()) {
						// "*" (a column without a name) is in every stored row
						if (col.getName() != null && row.getAttr(col.getName()) == null) {
							metadataQueried = true;
							break;
						}
					}

					if (metadataQueried) {
						SqlStatement selectQuery = buildSelectQuery(tableName,
								tableCols, row);

						
						SqlBuilder builder = SqlBuilder.create();
						// The flag is cleared before rebuilding, so the new statement is a plain
						// select against the table.
						select.setLastResultQuery(false);
						builder.setStatement(select);
						// Keeps the original select list but takes the WHERE clause from the key
						// lookup.
						builder.setWhere(selectQuery.getSelect().getWhere());
						setQuery(SqlStatement
								.parse(builder.build()));
					}
				} else if (tableCols == null) {
					// Only an unknown table is "not found"; a known one queried without a column
					// list is served from the stored rows.
					throw new RSBException("", //$NON-NLS-1$
							StringUtils.format( 
							"The table '{0}' was not found in the metadata database.", //$NON-NLS-1$
							new Object[]{tableName}));
				}
			}
		}
	}

	@Override
	protected ResultSet createReader() throws Exception {
		if (provider.hasCapability(ProviderCapability.SupportLastResultQuery, false)) {
			DirectQueryExecutor baseQuery = new DirectQueryExecutor();
			baseQuery.useQuery(query);
			baseQuery.useProvider(provider);
			baseQuery.useParameters(getParameters());
			baseQuery.execute();
			return baseQuery.createReader();
		}
		
		// the query was already sent to the source in prepare()
		if (metadataQueried) {
			return super.createReader();
		}
		
		// Without stored results the reader gets an empty list and yields no rows.
		List<RSBItem> items;
		if (provider.getLastResults() != null) {
			items = fetchRows();
		} else {
			items = new ArrayList<RSBItem>();
		}
		
		SqlStatement rq = query;
		if (query.getSelect() != null && query.getSelect().needsRewrite()) {
			rq = QueryRewriter.rewrite(query, this);
		}
		
		ItemListReader queryResult = new ItemListReader(provider,
				rq.getTable(), items);
		queryResult.setTableSchemas(tableSchemas);
		queryResult.setColumns(rq.getSelect().getColumns());
		return queryResult;
	}

	/**
	 * Returns the rows for the current table when one is named, otherwise all stored rows. Returns
	 * null when the provider keeps no last results.
	 */
	private List<RSBItem> fetchRows() {
		List<RSBItem> rows;
		String tableName = table == null ? null : table.getName();

		LastResultStore store = provider.getLastResults();
		if (store != null) {
			if (table != null && !StringUtils.isNullOrEmpty(tableName)) {
				rows = store.getRows(tableName);
			} else {
				rows = store.getAllRows();
			}
		} else {
			rows = null;
		}
		return rows;
	}

	/**
	 * Create query of the form "select * from table where c1 = v1 and c2 =
	 * v2..." over the key columns
	 */
	private static SqlStatement buildSelectQuery(String tableName, TableSchema tableCols, RSBItem item) throws Exception {

		// For key columns id (INTEGER) = 5 and name (VARCHAR) = O'Neil this builds: SELECT * FROM
		// [t] WHERE [id] = 5 AND [name] = 'O''Neil'
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT * FROM [").append(tableName).append("] WHERE "); //$NON-NLS-1$ //$NON-NLS-2$

		boolean first = true;
		for (int i = 0; i < tableCols.getColumnCount(); i++) {
			if (!tableCols.isKey(i)) {
				continue;
			}
			if (!first) {
				buf.append(" AND "); //$NON-NLS-1$
			}

			String col = tableCols.getColumnName(i);
			buf.append("[").append(col).append("] = "); //$NON-NLS-1$ //$NON-NLS-2$
			int sqlType = tableCols.getColumnType(i);
			boolean quotesNeeded;
			// Numeric and boolean types go in unquoted; every other type, dates included, is
			// quoted as a string.
			switch (sqlType) {
			case Types.INTEGER:
			case Types.DECIMAL:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.BOOLEAN:
				quotesNeeded = false;
				break;
			default:
				quotesNeeded = true;
				break;
			}
			// A null key is written NULL, which SqlBuilder turns into IS NULL; neither 'null' nor
			// = null would match.
			if (item.getAttr(col) == null) {
				buf.append("NULL"); //$NON-NLS-1$
			} else if (!quotesNeeded) {
				buf.append(item.getAttr(col));
			} else {
				String value = item.getAttr(col);
				// escape quotes inside string literals
				buf.append("'").append(value.replace("'", "''")) .append("'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			first = false;
		}

		return SqlStatement.parse(buf.toString());
	}
}
