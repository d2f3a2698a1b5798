package SolriDor;

/** Receives the execution events of a command. */
interface ExecutionListener {
    void onExecute(String connectionId, String statement, int batchSize, long currentRowId, long maxRowId, long execId, String resultMark, String sqlState, String message, int severity);
}
