package SolriDor;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * What the command handlers of one logged-in session work on: its catalog, its current database
 * and that database's JDBC connection, its charsets and its response sink.
 */
abstract class ExecutionContext {
    private final String connectionId;
    private final ConnectionHost host;
    private Catalog catalog;
    private Connection jdbc;
    private ContextState state = ContextState.Idle;
    private long lastActivity;

    public ExecutionContext(String key, String connectionId, ConnectionHost host) {
        this.connectionId = connectionId;
        this.host = host;
    }

    public abstract Charset getCharset();

    public abstract int getCharsetCode();

    public abstract Charset getConfiguredCharset();

    public abstract int getConfiguredCharsetCode();

    public abstract ResponseSink getResponseSink();

    public abstract SessionInfo getContext();

    public abstract ConnectionState getConfig();

    public abstract ColumnLayout getColumns();

    public void setState(ContextState state) {
        this.state = state;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    /** Connects to the named database of the catalog; false when the catalog has no such database. */
    public boolean useDatabase(String name) {
        CatalogDatabase db = catalog.getDatabase(name);
        if (db == null) {
            return false;
        }
        try {
            Connection c = db.connect();
            close();
            jdbc = c;
        } catch (SQLException e) {
            throw new IllegalStateException(ErrorMessages.getMessage(e), e);
        }
        return true;
    }

    /** The JDBC connection of the current database, or null when none is selected. */
    Connection getConnection() {
        return jdbc;
    }

    void close() {
        try {
            if (jdbc != null) {
                jdbc.close();
            }
        } catch (SQLException e) {
            // the connection is dropped either way
        }
        jdbc = null;
    }

    /** Closes the client's connection. */
    void disconnect() {
        host.close(connectionId);
    }

    public String getConnectionId() {
        return connectionId;
    }

    public SessionInfo getSession() {
        return getContext();
    }

    public ConnectionState getServer() {
        return getConfig();
    }

    public Catalog getSchemaProvider() {
        return catalog;
    }

    /** The sequence id of the next packet sent. */
    public int nextChunkType() {
        return getResponseSink().nextSequence();
    }
}
