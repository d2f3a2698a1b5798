package SolriDor;

/** Makes the connections a pool hands out; the caller's driver supplies it. */
public interface ConnectionFactory {
    ManagedConnection createConnection() throws Exception;
}
