/*
 * Declares what a session exposes beyond ConnectionInfo: settings, metadata, connection string and
 * a handle.
 */
package SolriDor;

import java.util.Hashtable;

public interface SessionContext
        extends ConnectionInfo {

    public abstract Hashtable getSettings();

    public abstract MetadataProvider getMetadata();

    public abstract String getConnectionString();

    public abstract void setHandle(Object obj);
}
