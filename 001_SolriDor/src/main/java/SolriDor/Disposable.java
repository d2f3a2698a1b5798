package SolriDor;

/** A value kept in a StateStore that holds something to release when the query ends. */
public interface Disposable {
    void dispose() throws Exception;
}
