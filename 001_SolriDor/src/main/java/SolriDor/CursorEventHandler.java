/*
 * Forwards execution events to the listener while a result cursor is set and open, turning the
 * current row id into that cursor's row.
 */
package SolriDor;

class CursorEventHandler extends ListenerBase<Command> implements ExecutionListener {

    private ResultCursor cursor;

    public CursorEventHandler(Command command)
    {
        super(command);
    }

    public void setCursor(ResultCursor source)
    {
        cursor = source;
    }

    @Override
    protected boolean isActive()
    {
        return cursor != null && !cursor.isClosed();
    }

    @Override
    public void onExecute(String connectionId, String statement, int batchSize, long currentRowId, long maxRowId, long execId, String resultMark, String sqlState, String message, int severity)
    {
        if(listener != null)
            listener.onEvent(connectionId, batchSize == 1, execId, cursor.getRow(currentRowId), "");
    }
}
