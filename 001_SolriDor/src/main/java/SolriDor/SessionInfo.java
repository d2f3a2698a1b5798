package SolriDor;

import java.util.UUID;

/** One login: the user and the current database. */
class SessionInfo {
    /** The session itself; its key names the execution context. */
    public final SessionInfo owner = this;
    public SessionUser user;
    public CatalogDatabase database;
    private final String key = UUID.randomUUID().toString();

    public String getKey() {
        return key;
    }
}
