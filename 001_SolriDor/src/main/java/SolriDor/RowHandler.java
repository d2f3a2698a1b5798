package SolriDor;

/** Post-processes the rows of a PagedResultSet. */
interface RowHandler {
	void processRow(RowContext context) throws Exception;

	void prepareColumns(RowContext context) throws Exception;
}
