/*
 * Hands out database connections from a single shared instance, pooling them per key when the
 * merged properties turn pooling on and opening a fresh connection when they don't. getConnection
 * builds a pool key from the connection string plus the plain string properties, finds or creates
 * the matching ConnectionPool, and acquires from it. releaseConnection returns the connection to
 * its pool, or closes it, and starts a shared cleanup timer; shutdownIfIdle stops that timer once
 * no pool has connections in use. The pool table is shared static state, replaced as a whole under
 * lock, and setFactory must run before a pool is created for that pool to receive the factory.
 */
package SolriDor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class manages access to the caches of DbConnection objects.  This is a singleton
 * instance.  The pools are kept in a Hashtable keyed by the pool key.
 */

public class ConnectionPoolManager implements ConnectionSource {

    /**
     * Property names read from the merged connection properties by parsePoolConfig; the keys come
     * from the connection string with whitespace removed, or from the extra property table.
     */
    public final static String CONFIG_USE_POOLING = "useconnectionpooling";
    public final static String CONFIG_POOL_MAX_SIZE = "poolmaxsize";
    public final static String CONFIG_POOL_MIN_SIZE = "poolminsize";
    public final static String CONFIG_POOL_WAIT_TIME = "poolwaittime";
    public final static String CONFIG_CONNECTION_LIFETIME = "connectionlifetime";
    public final static String CONFIG_POOL_IDLE_TIMEOUT = "poolidletimeout";
    public final static String CONFIG_TEST_POOLED_CONNECTION = "testpooledconnection";

    /**
     * Used as both the first delay and the repeat period of the cleanup timer started in
     * releaseConnection.
     */
    private static final int CLEANUP_INTERVAL_MS = 3000;

    /**
     * Created when the class loads; getInstance and setFactory both return this same object.
     */
    private static ConnectionPoolManager instance = new ConnectionPoolManager();

    /**
     * When null, unpooled connections are built directly as ManagedConnection with the binding
     * name; the value current at pool creation is the one handed to each new ConnectionPool.
     */
    private ConnectionFactory factory = null;

    /**
     * Guards the factory swap, pool creation and pool closing; the cleaner field is guarded by the
     * monitor of the pools table instead.
     */
    private static Object lock = new Object();
    /**
     * Null while no timer runs; set on the first release into a pool and cleared by
     * shutdownIfIdle.
     */
    private static CleanupTimer cleaner = null;

    // Map<String, ConnectionPool>
    private static Hashtable<String, ConnectionPool> pools = new Hashtable<String, ConnectionPool>();

    public static ConnectionPoolManager getInstance() {
        return instance;
    }

    public static ConnectionPoolManager setFactory(ConnectionFactory factory) {
        synchronized (lock) {
            instance.factory = factory;
        }
        return instance;
    }

    /**
     * Only looks up an existing pool: a null or unknown key gives null and never creates one.
     */
    public ConnectionPool getPool(String poolKey) {
        ConnectionPool pool = null;
        if (poolKey != null && pools.containsKey(poolKey)) {
            pool = pools.get(poolKey);
        }
        return pool;
    }

    // The keys of the pools now held, for the cleanup timer.
    java.util.List<String> poolKeys() {
        // Copies the keys into a new list, so the caller can walk them while pools are added or
        // removed.
        return new java.util.ArrayList<String>(pools.keySet());
    }

    @Override
    public DbConnection getConnection(String bindingName, String connectionString) throws Exception {
        // With null properties the pool key is the connection string alone.
        return getConnection(bindingName, connectionString, null);
    }

    /**
     * Retrieve a connection from the specified connection pool
     *
     * @param connectionString the connection string identifying the pool
     * @param bindingName      the binding name
     * @return an available connection
     * @throws Exception from the ManagedConnection class
     */
    @Override
    public DbConnection getConnection(String bindingName, String connectionString, Hashtable props) throws Exception {
        // Looks the key up without locking first, then checks again under lock, so two threads
        // asking for the same new key create only one pool.
        String poolKey = buildPoolKey(connectionString, props);
        ConnectionPool pool = null;
        if (pools.containsKey(poolKey)) {
            pool = pools.get(poolKey);
        } else {
            synchronized (lock) {
                if (pools.containsKey(poolKey)) {
                    pool = pools.get(poolKey);
                } else {

                    //Merge properties
                    Hashtable mergedProps = mergeProperties(parseConnectionString(connectionString), props);

                    //Determine pool configuration
                    PoolConfig config = parsePoolConfig(mergedProps);

                    // With pooling off nothing is cached, so every call for this key parses the
                    // properties again and takes the unpooled path below.
                    if (config.enabled) {
                        pool = new ConnectionPool(bindingName, poolKey, connectionString, mergedProps, config, factory);

                        //Update pool cache
                        Hashtable newPoolList = new Hashtable();
                        Enumeration e = pools.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            newPoolList.put(key, pools.get(key));
                        }
                        newPoolList.put(poolKey, pool);
                        pools = newPoolList;
                    }
                }
            }
        }

        // The log sink travels under a key that starts with an underscore, which buildPoolKey
        // leaves out, so passing a handler does not split one pool into several.
        LogSink eventHandler = null;
        if (props != null && props.containsKey("_logsinkevent")) {
            Object obj = props.get("_logsinkevent");
            if (obj != null && obj instanceof LogSink) {
                eventHandler = (LogSink) obj;
            }
        }

        // Null here means pooling is disabled for this key, so a new connection is opened for this
        // one caller.
        if (pool == null) {
            // Pool does not exist or pooling is disabled.
            Hashtable mergedProps = mergeProperties(parseConnectionString(connectionString), props);
            ManagedConnection mc = null;
            if (factory == null) {
                mc = new ManagedConnection(bindingName);
            } else {
                mc = factory.createConnection();
            }

            if (eventHandler != null) {
                mc.setLogSink(eventHandler);
            }

            mc.setConnectionString(connectionString);
            mc.setPoolKey(poolKey);

            // Every merged property is set on the connection before open is called.
            Enumeration e = mergedProps.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                mc.setProperty(key, mergedProps.get(key));
            }

            mc.open();
            return mc;

        } else {

            ManagedConnection mc = null;
            // A pool that closePool has shut down is not asked for a connection.
            if (!pool.isShutdown()) {
                mc = pool.acquire();
            }
            // closePool marks the pool shut down before removing it from the table, so the
            // recursive call misses this key and builds a new pool; if acquire gives null from a
            // live pool, null is returned.
            if (mc == null && pool.isShutdown()) {
                //Pool was shutdown, try again.
                return getConnection(bindingName, connectionString, props);
            }
            if (eventHandler != null && mc != null) {
                mc.setLogSink(eventHandler);
            }
            return mc;
        }

    }

    /**
     * Return a connection to the appropriate connection pool
     *
     * @param desc Connection object to release
     * @throws Exception In case of improper ManagedConnection usage
     */
    @Override
    public void releaseConnection(DbConnection desc) throws Exception {

        // A null argument returns at once, since casting null succeeds.
        ManagedConnection mc = (ManagedConnection) desc;
        if (mc == null) {
            return;
        }

        ConnectionPool pool = mc.getPool();
        if (pool != null) {
            // Only the first release into a pool finds cleaner null and starts the timer; later
            // releases reuse it until shutdownIfIdle clears it.
            synchronized (pools) {
                if (cleaner == null) {
                    cleaner = new CleanupTimer();
                    cleaner.start(CLEANUP_INTERVAL_MS, CLEANUP_INTERVAL_MS);
                }
            }
            pool.release(mc);
        } else {
            // An unpooled connection is closed unless it is already closed (STATE_CLOSED).
            if (mc.getState() != ManagedConnection.STATE_CLOSED) {
                // Pool not enabled, close the connection
                mc.close();
            }
        }
    }

    /**
     * Closes all connections in all pools and shuts down the pools.
     */
    @Override
    public void closeAllPools() throws Exception {
        // Holds lock for the whole sweep; closePool takes the same monitor again, which Java
        // allows for the owning thread.
        synchronized (lock) {
            Enumeration poolNames = pools.keys();
            while (poolNames.hasMoreElements()) {
                closePool((String) poolNames.nextElement());
            }
        }
    }

    /**
     * Closes all connections in the specified pool and shuts down the pool.
     *
     * @param poolName Name of pool to be closed.
     */
    @Override
    public void closePool(String poolName) throws Exception {
        // A null or unknown name does nothing.
        if (poolName == null) {
            return;
        }

        synchronized (lock) {
            if (pools.containsKey(poolName)) {
                ConnectionPool pool = pools.get(poolName);
                // Shutdown comes first so callers in getConnection stop acquiring and retry,
                // removal next so the retry creates a new pool, and closing the connections last.
                pool.shutdown();
                pools.remove(poolName);
                pool.closeConnections();
            }
        }
    }

    /**
     * Adds up getUseCount over all pools; for example, counts 0 and 2 give 2 and the timer keeps
     * running. With no pools the total is 0, the timer stops, and the next release into a pool
     * starts a new one.
     */
    public static void shutdownIfIdle() {
        synchronized (pools) {
            int totalUseCount = 0;
            if (pools.size() != 0) {
                Iterator<ConnectionPool> iterator = pools.values().iterator();
                while (iterator.hasNext()) {
                    ConnectionPool pool = iterator.next();
                    totalUseCount += pool.getUseCount();
                }
            }
            if (totalUseCount == 0) {
                if (cleaner != null)
                    cleaner.stop();
                cleaner = null;
            }
        }
    }

    // Appends the non-internal string properties to the connection string to form the pool key.
    private static String buildPoolKey(String connectionString, Hashtable props) throws Exception {
        // For example, properties {user=bob, _x=y, n=5} add only user and bob to the builder:
        // underscore keys, empty or null values and non-String values such as the Integer 5 are
        // skipped. An empty or null table leaves the key equal to the connection string.
        String poolKey = connectionString;

        if (props != null && props.size() != 0) {
            KeyBuilder builder = new KeyBuilder();
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Object value = props.get(key);
                if (value != null && !"".equals(value) && !key.startsWith("_") && value instanceof String) {
                    builder.add(key);
                    builder.add((String) value);
                }
            }
            poolKey = poolKey + builder.build();
        }
        return poolKey;
    }

    static PoolConfig parsePoolConfig(Hashtable props) throws Exception {
        // Each value is cast to String. Pooling is off unless set; the defaults are min 1, max
        // 100, lifetime 0, idle timeout 60 and wait time 60, with the three times given in seconds
        // and turned into milliseconds, so poolidletimeout "30" becomes 30000. A min above the max
        // is lowered to it: min 10 with max 5 gives 5.
        boolean pool = StringUtils.toBoolean((String) props.get(CONFIG_USE_POOLING), false);
        if (!pool) {
            return new PoolConfig(1, 1, 0, 0, 0, false, false);
        }

        int minSize = StringUtils.toInt((String) props.get(CONFIG_POOL_MIN_SIZE), 1);
        int maxSize = StringUtils.toInt((String) props.get(CONFIG_POOL_MAX_SIZE), 100);

        int connLife = StringUtils.toInt((String) props.get(CONFIG_CONNECTION_LIFETIME), 0) * 1000;
        int idleTimeout = StringUtils.toInt((String) props.get(CONFIG_POOL_IDLE_TIMEOUT), 60) * 1000;
        int waitTime = StringUtils.toInt((String) props.get(CONFIG_POOL_WAIT_TIME), 60) * 1000;
        boolean testOnCheckout = StringUtils.toBoolean((String) props.get(CONFIG_TEST_POOLED_CONNECTION), false);

        if (minSize > maxSize) {
            minSize = maxSize;
        }

        return new PoolConfig(minSize, maxSize, idleTimeout, connLife, waitTime, true, testOnCheckout);
    }

    /**
     * Values parsed from the connection string win; the extra table only fills keys the string
     * lacks, so poolmaxsize=10 in the string beats poolmaxsize=20 passed in. With no extra table
     * the parsed table itself is returned, not a copy.
     */
    private Hashtable mergeProperties(Hashtable props, Hashtable private_props) {
        if (private_props == null) {
            return props;
        }

        Enumeration keys = private_props.keys();
        Hashtable mergedProps = new Hashtable(props);

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (!props.containsKey(key)) {
                mergedProps.put(key, private_props.get(key));
            }
        }
        return mergedProps;
    }

    /**
     * All whitespace is removed from each key, so "pool max size" becomes "poolmaxsize" and
     * matches the config names; values are kept unchanged.
     */
    private static Hashtable parseConnectionString(String connectionString) throws Exception {
        Hashtable mergedProps = new Hashtable();
        Hashtable props = ConnectionStringParser.parse(connectionString, true);
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object value = props.get(key);
            mergedProps.put(StringUtils.regexReplace(key, "\\s+", ""), value);
        }
        return mergedProps;
    }

}
