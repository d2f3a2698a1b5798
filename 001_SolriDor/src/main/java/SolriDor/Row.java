package SolriDor;

/** One row's values in column order. */
class Row {
	public Object[] values;

	public Row(Object[] values) {
		this.values = values;
	}
}
