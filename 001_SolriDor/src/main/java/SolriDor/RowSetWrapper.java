/*
 * Forwards every ResultSet call to the delegate. With no delegate it gives an empty result:
 * navigation returns false, there are no columns, the count is zero and values are null, while
 * close and setContext do nothing.
 */
package SolriDor;

public class RowSetWrapper implements ResultSet {
  private int index = -1;
  private ResultSet delegate = null;
  
  public RowSetWrapper(int index, ResultSet delegate) {
    this.index = index;
    this.delegate = delegate;
  }

  @Override
  public boolean next() throws Exception {
    if (delegate == null)
      return false;
    return delegate.next();
  }

  @Override
  public boolean isLastRow() throws Exception {
    if (delegate == null)
      return false;
    return delegate.isLastRow();
  }

  @Override
  public boolean moveTo(int row) throws Exception {
    if (delegate == null)
      return false;
    return delegate.moveTo(row);
  }

  @Override
  public void close() throws Exception {
    if (delegate != null)
      delegate.close();
  }

  @Override
  public Column[] getColumns() throws Exception {
    if (delegate == null)
      return new Column[0];
    return delegate.getColumns();
  }

  @Override
  public Object getValue(int col) throws Exception {
    if (delegate == null)
      return null;
    return delegate.getValue(col);
  }

  @Override
  public Object getCell(int row, int col) throws Exception {
    if (delegate == null)
      return null;
    return delegate.getCell(row, col);
  }

  @Override
  public int getColumnCount() {
    if (delegate == null)
      return 0;
    return delegate.getColumnCount();
  }

  /**
   * Returns the index fixed at construction, not the delegate's current row.
   */
  public int getPosition() throws Exception {
    return index;
  }

  @Override
  public void setContext(ReaderContext listener) {
    if (delegate != null)
      delegate.setContext(listener);
  }
}
