package SolriDor;

/**
 * What a RowHandler sees and sets: the current row, the rows that replace it (an empty array drops
 * it) and the columns that replace the inner ones.
 */
class RowContext {
	public final TableInfo table;
	public Row current;
	public Row[] extraRows;
	public Column[] columns;

	public RowContext(TableInfo table, Column[] columns) {
		this.table = table;
		this.columns = columns;
	}
}
