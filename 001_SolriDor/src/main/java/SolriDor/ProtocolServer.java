/*
 * Runs a loopback TCP server for MySQL-protocol clients: one accept thread hands each socket to
 * its own reader thread, which builds a ConnectionState from the loaded properties and feeds every
 * read to a ProtocolSession. Sessions write back through send and end through close, both keyed by
 * the "client-N" name the accept loop gives each socket. The clients and contexts tables hold each
 * connection's socket and execution context under that key, and serve removes both when the
 * connection ends.
 */
package SolriDor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Listens on a loopback port for clients of the MySQL client/server protocol and gives each one a
 * ProtocolSession. Accounts, databases (JDBC URLs), grants and charsets come from
 * protocol-server.properties next to this class. Start: ProtocolServer &lt;port&gt;.
 */
public final class ProtocolServer implements ConnectionHost, AuthOptionsProvider, Settings {
    private final Properties settings = new Properties();
    private final Catalog catalog = new Catalog(settings);
    private final VariableScope globalScope = new VariableScope((sender, message) -> log(1, sender, message));
    /**
     * Keyed by "client-N"; a Hashtable because the accept thread, the reader threads and send
     * callers all reach it.
     */
    private final Hashtable clients = new Hashtable();
    private final Hashtable contexts = new Hashtable();
    private final ServerSocket server;
    private int logLevel;
    /**
     * Numbers the connections; only the accept thread changes it.
     */
    private int count;

    private ProtocolServer(int port) throws IOException {
        try (InputStream in = ProtocolServer.class.getResourceAsStream("protocol-server.properties")) {
            settings.load(in);
        }
        // With a log level of 0, only level-0 messages are printed.
        logLevel = StringUtils.toInt(settings.getProperty("log.level"), 0);
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("variable.")) {
                // "variable.sql_mode=X" becomes the global variable sql_mode: the nine characters
                // of "variable." are stripped.
                globalScope.values.put(name.substring(9), settings.getProperty(name));
            }
        }
        // Backlog 50, bound to the loopback address only, so other hosts cannot connect.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        // A port of 0 makes the socket pick a free port, which getPort then reports.
        ProtocolServer s = start(Integer.parseInt(args[0]));
        System.out.println("Listening on 127.0.0.1:" + s.getPort());
    }

    public static ProtocolServer start(int port) throws IOException {
        ProtocolServer s = new ProtocolServer(port);
        // start returns at once; clients are accepted on this separate thread.
        Thread t = new Thread(s::acceptClients, "protocol-server");
        t.start();
        return s;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        // Closing the socket makes the pending accept throw; the loop then sees isClosed and exits
        // without logging the error.
        server.close();
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                // Keys run "client-1", "client-2" and so on; the socket is registered before its
                // thread starts, so send and isConnected find it from the first packet.
                String key = "client-" + (++count);
                clients.put(key, socket);
                new Thread(() -> serve(key, socket), key).start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    log(0, null, ErrorMessages.getMessage(e));
                }
            }
        }
    }

    /** One session per client: handshake, then every read goes to onData. */
    private void serve(String key, Socket socket) {
        ConnectionState state = new ConnectionState();
        state.catalog = catalog;
        state.globalScope = globalScope;
        // The "version" property goes to the handshake, and each EncodingKeys entry is read from
        // the property of its lower-cased name.
        state.handshakeOptions = settings.getProperty("version");
        for (EncodingKeys k : EncodingKeys.values()) {
            String v = settings.getProperty(k.name().toLowerCase());
            if (v != null) {
                state.properties.put(k, v);
            }
        }
        ProtocolSession session = new ProtocolSession(this, key, this);
        // The session gets its state before connect and before any data is passed to it.
        session.initialize(state);
        session.connect();
        try (InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[65536];
            int n;
            // read returns -1 at end of stream, ending the loop; the same 64 KiB buffer is reused
            // for every read.
            while ((n = in.read(buffer)) > 0) {
                session.onData(buffer, 0, n);
            }
        } catch (IOException e) {
            log(3, key, ErrorMessages.getMessage(e));
        } finally {
            // However the loop ended, the socket is closed and the context the session registered
            // through setExecutionContext is removed and closed.
            close(key);
            ExecutionContext context = (ExecutionContext) contexts.remove(key);
            if (context != null) {
                context.close();
            }
        }
    }

    @Override
    public void send(String key, byte[] buffer, int offset, int len) {
        Socket socket = (Socket) clients.get(key);
        try {
            if (socket != null) {
                // Locking the socket keeps writes from different threads from interleaving within
                // one packet.
                synchronized (socket) {
                    socket.getOutputStream().write(buffer, offset, len);
                }
            }
        } catch (IOException e) {
            log(1, key, ErrorMessages.getMessage(e));
            // A failed write closes the socket, which makes the blocked read in serve fail and end
            // that connection.
            close(key);
        }
    }

    @Override
    public void traceReceived(String key, byte[] buffer, int offset, int len) {
        log(3, key, "received a packet of " + len + " bytes");
    }

    @Override
    public boolean isConnected(String key) {
        Socket socket = (Socket) clients.get(key);
        return socket != null && !socket.isClosed();
    }

    @Override
    public void close(String key) {
        // Removing first means later send calls find no socket and write nothing.
        Socket socket = (Socket) clients.remove(key);
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log(1, key, ErrorMessages.getMessage(e));
        }
    }

    @Override
    public String getClientAddress(Object key) {
        Socket socket = (Socket) clients.get(key);
        return socket == null ? null : socket.getInetAddress().getHostAddress();
    }

    @Override
    public void setExecutionContext(String key, ExecutionContext context) {
        contexts.put(key, context);
    }

    @Override
    public String getAuthOptions() {
        return Authenticator.NATIVE_PASSWORD;
    }

    @Override
    public void log(int level, String key, String message) {
        // Lower levels matter more: a message prints when its level is at most log.level.
        if (level <= logLevel) {
            System.err.println(level + " [" + key + "] " + message);
        }
    }
}
