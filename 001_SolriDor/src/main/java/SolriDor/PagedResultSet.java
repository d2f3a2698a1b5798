package SolriDor;

/**
 * Passes each inner row to the handler. The handler may keep it, replace it with extra rows, or
 * drop it with an empty array.
 */
class PagedResultSet implements ResultSet
{
	private TableInfo source;
	private RowHandler handler;
	private ResultSet inner;
	private Column[] columns;
	private Row[] pages;
	private RowContext result;
	/**
	 * Reused for every row, so each read overwrites the values held by the current Row.
	 */
	private Object[] rowBuffer;
	private int pageIndex;
	private Row currentPage;
	private Connection connection;
	private ValueConverter converter;

	public PagedResultSet(Connection connection, RowHandler handler, TableInfo table, ResultSet inner) throws Exception
	{
		this.connection = connection;
		this.converter = this.connection.getConverter();

		this.source = table;
		this.handler = handler;
		this.inner = inner;

		this.result = new RowContext(this.source, this.inner.getColumns());
		// a buffer of the same size as the inner result columns holds each row read.

		this.rowBuffer = new Object[this.inner.getColumns().length];
	}

	/**
	 * Only forward iteration is supported; previous and absolute always return false.
	 */
	public boolean previous() throws Exception
	{
		return false;
	}

	public boolean next() throws Exception
	{
		// this is set in each loop.
		this.currentPage = null;

		// first iterate the extra rows set by the handler, if any.
		if (this.pages != null)
		{
			// Advanced before the check, since index 0 was already returned when the pages were
			// set.
			this.pageIndex++;

			if (this.pageIndex < this.pages.length)
			{
				this.currentPage = this.pages[this.pageIndex];
				return true;
			}
			else
			{
				// reset internal paging vars.
				this.pages = null;
				this.pageIndex = -1;
			}
		}

		// no extra rows left (or none started), so read the next inner row.
		while (this.inner.next())
		{
			// One Row is created and then reused, taking fresh values for each inner row.
			if (this.result.current == null)
				this.result.current = new Row(readRow());
			else
				this.result.current.values = readRow();

			// the handler may set extra rows for this one; those of the previous row are cleared first.
			this.result.extraRows = null;
			this.handler.processRow(this.result);

			if (this.result.extraRows == null)
			{
				// no extra rows: just iterate this one.
				this.currentPage = this.result.current;
				return true;
			}
			else
			{
				// An empty array drops this inner row and moves on to the next.
				if (this.result.extraRows.length == 0)
					continue;
				else
				{
					// iterate the extra rows instead.
					this.pages = this.result.extraRows;
					this.pageIndex = 0;
					this.currentPage = this.pages[0];
					return true;
				}
			}
		}

		// no more data to iterate.
		return false;
	}

	public boolean moveTo(int index) throws Exception { return false; }

	public void close() throws Exception
	{
		this.inner.close();
	}

	/**
	 * Computed once. Columns set by the handler replace the inner columns.
	 */
	public Column[] getColumns() throws Exception
	{
		if (this.columns == null)
		{
			this.handler.prepareColumns(this.result);
			this.columns = this.result.columns == null ? this.inner.getColumns() : this.result.columns;
		}
		return this.columns;
	}

	public Object getValue(int index) throws Exception
	{
		// Valid only after next has returned true; before that currentPage is null.
		return this.currentPage.values[index];
	}

	public Object getValueAs(int index, int dataType) throws Exception
	{
		Object value = this.currentPage.values[index];
		if (value == null)
			return null;

		// VARCHAR goes through convertToString; any other type is parsed from the value's text.
		if (dataType == java.sql.Types.VARCHAR)
			return this.converter.convertToString(value);

		String text = value.toString();
		return this.converter.convertFromString(text, dataType, 0);
	}

	/**
	 * Returns 0 when preparing the columns throws.
	 */
	public int getColumnCount()
	{
		try
		{
			return getColumns().length;
		}
		catch(Exception e) { }

		return 0;
	}

	public int getRowCount() throws Exception
	{
		return this.inner.getRowCount();
	}

	public void setContext(ReaderContext context) { }

	private Object[] readRow() throws Exception
	{
		int length = this.rowBuffer.length;
		for(int i = 0; i < length; i++)
			this.rowBuffer[i] = this.inner.getValue(i);

		return this.rowBuffer;
	}
}
