package SolriDor;

/** What a request is answered with; execute() sends it. */
abstract class Response {
    public abstract void execute();

    /** Rows or affected rows, or -1 when the response counts nothing. */
    public long getResultCount() {
        return -1L;
    }
}
