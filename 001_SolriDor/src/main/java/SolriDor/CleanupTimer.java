package SolriDor;

import java.util.Timer;
import java.util.TimerTask;

/** The pools' cleanup: each tick closes expired idle connections, then stops when no pool is in use. */
class CleanupTimer {
    private final Timer timer = new Timer("connection-pool-cleanup", true);

    void start(long delay, long period) {
        timer.schedule(new TimerTask() {
            public void run() {
                ConnectionPoolManager manager = ConnectionPoolManager.getInstance();
                for (String key : manager.poolKeys()) {
                    ConnectionPool pool = manager.getPool(key);
                    try {
                        if (pool != null)
                            pool.closeExpired();
                    } catch (Exception ex) {
                        // a connection that fails to close is dropped all the same
                    }
                }
                ConnectionPoolManager.shutdownIfIdle();
            }
        }, delay, period);
    }

    void stop() {
        timer.cancel();
    }
}
