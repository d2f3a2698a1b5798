package SolriDor;

/** A command that receives the execution events forwarded by CursorEventHandler. */
interface Command {
    void onEvent(String connectionId, boolean single, long execId, Object row, String message);
}
