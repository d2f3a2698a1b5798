/*
 * Forwards each ResultSet call to the wrapped set, which a subclass can pass in or assign later
 * after using the protected no-argument constructor. While wrapped is null, calls return neutral
 * values instead: 0 columns, false for movement, null for columns and values, -1 update count, and
 * close does nothing.
 */
package SolriDor;

public abstract class ForwardingResultSet implements ResultSet {
	protected ResultSet wrapped;

	protected ForwardingResultSet(ResultSet wrapped) {
		this.wrapped = wrapped;
	}

	protected ForwardingResultSet() {
	}

	public ResultSet getWrapped() {
		return wrapped;
	}

	@Override
	public int getColumnCount() {
		if (wrapped != null) {
			return wrapped.getColumnCount(); 
		}
		return 0;
	}

	@Override
	 public void setContext(ReaderContext context) {
		if (wrapped != null) {
			wrapped.setContext(context); 
		}
	}

	/**
	 * Not forwarded: returns -1 even with a wrapped set, unless a subclass overrides it.
	 */
	public int getRowCount() throws Exception {
		return -1;
	}
	
	@Override
	 public boolean next() throws Exception {
		if (wrapped != null) {
			return wrapped.next();
		}
		return false;
	}

	@Override
	 public boolean previous() throws Exception {
		if (wrapped != null) {
			return wrapped.previous();
		}
		return false;
	}

	@Override
	 public boolean moveTo(int row) throws Exception {
		if (wrapped != null) {
			return wrapped.moveTo(row);
		}
		return false;
	}

	@Override
	 public void close() throws Exception {
		if (wrapped != null) {
			wrapped.close();
		}
	}

	@Override
	 public Column[] getColumns() throws Exception {
		if (wrapped != null) {
			return wrapped.getColumns();
		}
		return null;
	}

	@Override
	public Object getValue(int column) throws Exception {
		if (wrapped != null) {
			return wrapped.getValue(column);
		}
		return null;
	}

	@Override
	public Object getValueAs(int column, int type) throws Exception {
		if (wrapped != null) {
			return wrapped.getValueAs(column, type);
		}
		return null;
	}

	@Override
	public int getUpdateCount() throws Exception {
		if (wrapped != null) {
			return wrapped.getUpdateCount();
		}
		return -1;
	}
}
