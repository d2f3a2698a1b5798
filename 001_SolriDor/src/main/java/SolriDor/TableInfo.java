package SolriDor;

/** The table a reader's rows belong to. */
class TableInfo {
	public final String name;

	public TableInfo(String name) {
		this.name = name;
	}
}
