package SolriDor;

import java.util.Hashtable;

/**
 * A driver connection that a pool can hold. open and close keep its state; the driver's subclass,
 * made by the ConnectionFactory, connects to its data source in them.
 */
public class ManagedConnection extends DbConnection {
    public static final int STATE_NEW = 0;
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSED = 2;

    protected final String bindingName;
    protected String connectionString;
    protected String poolKey;
    protected LogSink logSink;
    protected final Hashtable<String, Object> settings = new Hashtable<String, Object>();
    ConnectionPool pool;
    long openedAt;
    long releasedAt;
    private int state = STATE_NEW;

    public ManagedConnection(String bindingName) {
        super("");
        this.bindingName = bindingName;
    }

    public void setLogSink(LogSink sink) {
        this.logSink = sink;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public void setPoolKey(String poolKey) {
        this.poolKey = poolKey;
    }

    public void setProperty(String name, Object value) {
        settings.put(name, value);
    }

    public void open() throws Exception {
        openedAt = System.currentTimeMillis();
        state = STATE_OPEN;
    }

    public void close() throws Exception {
        state = STATE_CLOSED;
    }

    /** The pool that holds this connection; null when it is not pooled. */
    public ConnectionPool getPool() {
        return pool;
    }

    public int getState() {
        return state;
    }
}
