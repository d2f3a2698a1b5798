package SolriDor;

/**
 * Treats a null delegate as an empty row set: no rows, zero columns and null values.
 */
public class RowSetWrapper implements RowSet {
  private int index = -1;
  private RowSet delegate = null;
  
  public RowSetWrapper(int index, RowSet delegate) {
    this.index = index;
    this.delegate = delegate;
  }

  @Override
  public boolean hasNextRow() throws Exception {
    if (delegate == null)
      return false;
    return delegate.hasNextRow();
  }

  @Override
  public boolean isLastRow() throws Exception {
    if (delegate == null)
      return false;
    return delegate.isLastRow();
  }

  @Override
  public boolean seekRow(int row) throws Exception {
    if (delegate == null)
      return false;
    return delegate.seekRow(row);
  }

  @Override
  public void close() throws Exception {
    if (delegate != null)
      delegate.close();
  }

  @Override
  public Column[] getRows() throws Exception {
    if (delegate == null)
      return new Column[0];
    return delegate.getRows();
  }

  @Override
  public Object getRowValue(int col) throws Exception {
    if (delegate == null)
      return null;
    return delegate.getRowValue(col);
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
   * Reports the index fixed at construction, not the delegate's own position.
   */
  @Override
  public int getPosition() throws Exception {
    return index;
  }

  @Override
  public void setListener(RowListener listener) {
    if (delegate != null)
      delegate.setListener(listener);
  }
}
