package SolriDor;

/** The open result of a command. */
interface ResultCursor {
    boolean isClosed();

    Object getRow(long rowId);
}
