package SolriDor;

/** What a system table is read for: the JDBC connection whose metadata it serves. */
class TableContext {
	final java.sql.Connection connection;

	TableContext(java.sql.Connection connection) {
		this.connection = connection;
	}
}
