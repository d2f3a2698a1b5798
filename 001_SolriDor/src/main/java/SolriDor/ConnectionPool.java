package SolriDor;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * The connections of one pool key. acquire hands out an idle connection or opens a new one while
 * fewer than the maximum are open, else waits up to the wait time for a release.
 */
public class ConnectionPool {
    private final String bindingName;
    private final String poolKey;
    private final String connectionString;
    private final Hashtable props;
    private final PoolConfig config;
    private final ConnectionFactory factory;
    private final LinkedList<ManagedConnection> idle = new LinkedList<ManagedConnection>();
    private int openCount = 0;
    private boolean shutdown = false;

    public ConnectionPool(String bindingName, String poolKey, String connectionString, Hashtable props, PoolConfig config, ConnectionFactory factory) {
        this.bindingName = bindingName;
        this.poolKey = poolKey;
        this.connectionString = connectionString;
        this.props = props;
        this.config = config;
        this.factory = factory;
    }

    public synchronized boolean isShutdown() {
        return shutdown;
    }

    /** An open connection of this pool; null once the pool is shut down. */
    public ManagedConnection acquire() throws Exception {
        ManagedConnection stale = null;
        synchronized (this) {
            long deadline = System.currentTimeMillis() + config.waitTime;
            while (!shutdown) {
                if (!idle.isEmpty()) {
                    ManagedConnection mc = idle.removeFirst();
                    if (config.lifetime > 0 && System.currentTimeMillis() - mc.openedAt > config.lifetime) {
                        openCount--;
                        stale = mc;
                        break;
                    }
                    return mc;
                }
                if (openCount < config.maxSize)
                    break;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    throw new Exception("Timed out waiting for a free connection in the pool (max size " + config.maxSize + ").");
                wait(left);
            }
            if (shutdown)
                return null;
            openCount++;
        }
        if (stale != null)
            stale.close();
        try {
            return create();
        } catch (Exception ex) {
            synchronized (this) {
                openCount--;
                notifyAll();
            }
            throw ex;
        }
    }

    private ManagedConnection create() throws Exception {
        ManagedConnection mc = factory == null ? new ManagedConnection(bindingName) : factory.createConnection();
        mc.setConnectionString(connectionString);
        mc.setPoolKey(poolKey);
        for (Object o : props.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            mc.setProperty((String) e.getKey(), e.getValue());
        }
        mc.pool = this;
        mc.open();
        return mc;
    }

    /** Takes a connection back; after shutdown it is closed. */
    public void release(ManagedConnection mc) throws Exception {
        synchronized (this) {
            if (!shutdown) {
                mc.releasedAt = System.currentTimeMillis();
                idle.addLast(mc);
                notifyAll();
                return;
            }
            openCount--;
        }
        mc.close();
    }

    /** Closes idle connections past the idle timeout or lifetime, keeping the minimum open. */
    void closeExpired() throws Exception {
        LinkedList<ManagedConnection> expired = new LinkedList<ManagedConnection>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (ManagedConnection mc : new LinkedList<ManagedConnection>(idle)) {
                boolean old = config.lifetime > 0 && now - mc.openedAt > config.lifetime;
                if (old || (openCount > config.minSize && now - mc.releasedAt > config.idleTimeout)) {
                    idle.remove(mc);
                    openCount--;
                    expired.add(mc);
                }
            }
        }
        for (ManagedConnection mc : expired)
            mc.close();
    }

    public synchronized void shutdown() {
        shutdown = true;
        notifyAll();
    }

    /** Closes the idle connections; those in use are closed when they come back. */
    public void closeConnections() throws Exception {
        LinkedList<ManagedConnection> toClose;
        synchronized (this) {
            toClose = new LinkedList<ManagedConnection>(idle);
            openCount -= idle.size();
            idle.clear();
        }
        for (ManagedConnection mc : toClose)
            mc.close();
    }

    /** The connections this pool holds open, idle or in use. */
    public synchronized int getUseCount() {
        return openCount;
    }
}
