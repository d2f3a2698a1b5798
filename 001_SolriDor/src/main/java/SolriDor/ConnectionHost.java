package SolriDor;

/** The listener that owns the client sockets; sessions reach their client through it by key. */
interface ConnectionHost {
    void send(String key, byte[] buffer, int offset, int len);

    void traceReceived(String key, byte[] buffer, int offset, int len);

    boolean isConnected(String key);

    void close(String key);

    String getClientAddress(Object key);

    void setExecutionContext(String key, ExecutionContext context);
}
