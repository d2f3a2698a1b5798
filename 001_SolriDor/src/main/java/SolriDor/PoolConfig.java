/*
 * Holds one pool's sizes, times and flags as final values set once in the constructor. Only
 * enabled is public; the other fields are read within the package.
 */
package SolriDor;

/** The sizes and times (ms) of one connection pool. */
public class PoolConfig {
    final int minSize;
    final int maxSize;
    final int idleTimeout;
    final int lifetime;
    final int waitTime;
    public final boolean enabled;
    final boolean testOnCheckout;

    public PoolConfig(int minSize, int maxSize, int idleTimeout, int lifetime, int waitTime, boolean enabled, boolean testOnCheckout) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.idleTimeout = idleTimeout;
        this.lifetime = lifetime;
        this.waitTime = waitTime;
        this.enabled = enabled;
        this.testOnCheckout = testOnCheckout;
    }
}
