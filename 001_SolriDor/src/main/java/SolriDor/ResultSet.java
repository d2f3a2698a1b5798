package SolriDor;

/** The engine's reader over rows of a result: a cursor with columns and per-column values. */
public interface ResultSet {
	int getColumnCount();

	void setContext(ReaderContext context);

	boolean next() throws Exception;

	/** Forward-only readers return false. */
	default boolean previous() throws Exception {
		return false;
	}

	boolean moveTo(int row) throws Exception;

	void close() throws Exception;

	Column[] getColumns() throws Exception;

	Object getValue(int column) throws Exception;

	/** The value of the current row as the given java.sql.Types type. */
	default Object getValueAs(int column, int type) throws Exception {
		return getValue(column);
	}

	/** -1 when the count is not known. */
	default int getRowCount() throws Exception {
		return -1;
	}

	/** -1 when the result is not from an update. */
	default int getUpdateCount() throws Exception {
		return -1;
	}

	default boolean isLastRow() throws Exception {
		return false;
	}

	/** The value at a row and column: moves to the row, then reads the column. */
	default Object getCell(int row, int column) throws Exception {
		return moveTo(row) ? getValue(column) : null;
	}
}
