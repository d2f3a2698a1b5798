package SolriDor;

import java.util.Hashtable;

/** Hands out driver connections by connection string and takes them back. */
public interface ConnectionSource {
    DbConnection getConnection(String bindingName, String connectionString) throws Exception;

    DbConnection getConnection(String bindingName, String connectionString, Hashtable props) throws Exception;

    void releaseConnection(DbConnection desc) throws Exception;

    void closePool(String poolName) throws Exception;

    void closeAllPools() throws Exception;
}
