package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.Test;

/** The component jobs: SSH command runner, connection pool, wal2json parser, print tag, AS4 client. */
class ComponentsTest {

    /** A driver connection that counts its opens and closes. */
    static class CountingConnection extends ManagedConnection {
        int opens, closes;

        CountingConnection() {
            super("test");
        }

        @Override
        public void open() throws Exception {
            super.open();
            opens++;
        }

        @Override
        public void close() throws Exception {
            super.close();
            closes++;
        }
    }

    @Test
    void poolHandsOutReusesAndCloses() throws Exception {
        ConnectionPoolManager pm = ConnectionPoolManager.setFactory(CountingConnection::new);
        String cs = "Server=a;UseConnectionPooling=true;Pool Max Size=1;PoolWaitTime=1";
        CountingConnection c1 = (CountingConnection) pm.getConnection("b", cs);
        assertEquals(1, c1.opens);
        assertEquals("Server=a;UseConnectionPooling=true;Pool Max Size=1;PoolWaitTime=1", c1.connectionString);
        long t = System.currentTimeMillis();
        Exception busy = assertThrows(Exception.class, () -> pm.getConnection("b", cs));
        assertTrue(busy.getMessage().contains("max size 1"), busy.getMessage());
        assertTrue(System.currentTimeMillis() - t >= 900);
        pm.releaseConnection(c1);
        assertSame(c1, pm.getConnection("b", cs));
        assertEquals(1, c1.opens);
        CountingConnection other = (CountingConnection) pm.getConnection("b", "Server=b;UseConnectionPooling=true");
        assertNotSame(c1, other);
        pm.releaseConnection(c1);
        pm.closePool(cs);
        assertEquals(1, c1.closes);
        assertEquals(ManagedConnection.STATE_CLOSED, c1.getState());
        assertNull(pm.getPool(cs));
        pm.releaseConnection(other);
        pm.closeAllPools();
        assertEquals(1, other.closes);

        // pooling off: a fresh connection each call, closed on release
        CountingConnection u1 = (CountingConnection) pm.getConnection("b", "Server=c");
        CountingConnection u2 = (CountingConnection) pm.getConnection("b", "Server=c");
        assertNotSame(u1, u2);
        pm.releaseConnection(u1);
        assertEquals(1, u1.closes);
        ConnectionPoolManager.shutdownIfIdle();
        ConnectionPoolManager.shutdownIfIdle();
    }

    @Test
    void poolConfigRules() throws Exception {
        Hashtable p = new Hashtable();
        assertFalse(ConnectionPoolManager.parsePoolConfig(p).enabled);
        p.put("useconnectionpooling", "TRUE");
        p.put("poolwaittime", "30");
        p.put("poolminsize", "5");
        p.put("poolmaxsize", "3");
        PoolConfig c = ConnectionPoolManager.parsePoolConfig(p);
        assertTrue(c.enabled);
        assertEquals(30000, c.waitTime);
        assertEquals(3, c.minSize);
        assertEquals(60000, c.idleTimeout);
        Hashtable cs = ConnectionStringParser.parse("User = x;Password=\"a;b\";;Flag", true);
        assertEquals("x", cs.get("user"));
        assertEquals("a;b", cs.get("password"));
        assertEquals(2, cs.size());
    }

    static class Events implements CommandListener {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final List<String> log = new ArrayList<String>();

        public void onConnected(int code, String text) { log.add("connected"); }
        public void onDisconnected(int code, String text) { log.add("disconnected"); }
        public void onError(int code, String message) { log.add(code + " " + message); }
        public synchronized void onStdout(byte[] data) { out.writeBytes(data); }
        public synchronized void onStderr(byte[] data) { err.writeBytes(data); }
    }

    static SshServer sshServer() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "pw".equals(password));
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        sshd.start();
        return sshd;
    }

    static CommandExecutor executor(Events ev, int port, String password) {
        CommandExecutor ce = new CommandExecutor(ev, null);
        ce.config("SSHHost=127.0.0.1");
        ce.config("SSHPort=" + port);
        ce.config("SSHUser=u");
        ce.config("SSHPassword=" + password);
        ce.config("Timeout=20");
        return ce;
    }

    @Test
    void commandRunsOverSsh() throws Exception {
        SshServer sshd = sshServer();
        try {
            Events ev = new Events();
            CommandExecutor ce = executor(ev, sshd.getPort(), "pw");
            ce.execute("echo hi");
            assertEquals("hi\n", ev.out.toString(StandardCharsets.UTF_8));
            assertEquals("true", ce.config("CommandHasExited"));
            assertEquals(List.of("connected", "disconnected"), ev.log);
            assertFalse(ce.isConnected());
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    void commandStdinExitStatusAndErrors() throws Exception {
        SshServer sshd = sshServer();
        try {
            Events ev = new Events();
            CommandExecutor ce = executor(ev, sshd.getPort(), "pw");
            ce.config("Stdin=abc");
            ce.execute("cat; echo oops >&2; exit 3");
            assertEquals("abc", ev.out.toString(StandardCharsets.UTF_8));
            assertEquals("oops\n", ev.err.toString(StandardCharsets.UTF_8));
            assertTrue(ev.log.contains("3 The command exited with status 3."), ev.log.toString());

            ce.execute("");
            Events bad = new Events();
            DecodeException e = assertThrows(DecodeException.class, () -> executor(bad, sshd.getPort(), "wrong").execute("echo hi"));
            assertEquals(1033, e.getCode());
            assertTrue(e.getMessage().startsWith("Error executing command: Could not connect to 127.0.0.1"), e.getMessage());
            assertEquals(1, bad.log.size());

            Events slow = new Events();
            CommandExecutor sc = executor(slow, sshd.getPort(), "pw");
            sc.config("Timeout=1");
            DecodeException t = assertThrows(DecodeException.class, () -> sc.execute("sleep 5"));
            assertEquals(1033, t.getCode());
            assertTrue(t.getMessage().startsWith("Timeout"), t.getMessage());
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    void wal2jsonChangesFromPostgres() throws Exception {
        try (java.sql.Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/issue14", "issue14", "issue14");
             Statement st = db.createStatement()) {
            st.execute("SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name = 'issue14'");
            st.execute("DROP TABLE IF EXISTS wal14");
            st.execute("CREATE TABLE wal14 (id int PRIMARY KEY, name text, note text)");
            st.execute("ALTER TABLE wal14 REPLICA IDENTITY FULL");
            st.execute("SELECT pg_create_logical_replication_slot('issue14', 'wal2json')");
            try {
                st.execute("INSERT INTO wal14 VALUES (1, 'a', NULL)");
                st.execute("UPDATE wal14 SET name = 'b' WHERE id = 1");
                st.execute("DELETE FROM wal14 WHERE id = 1");
                List<String> messages = new ArrayList<String>();
                try (ResultSet rs = st.executeQuery("SELECT data FROM pg_logical_slot_get_changes('issue14', NULL, NULL, 'format-version', '1')")) {
                    while (rs.next())
                        messages.add(rs.getString(1));
                }
                assertEquals(3, messages.size(), messages.toString());
                String[] expected = {"{id=1, name=a}", "{id=1, name=b}", "{id=1, name=b}"};
                for (int i = 0; i < 3; i++) {
                    Wal2JsonChangeParser p = new Wal2JsonChangeParser();
                    p.setSource(messages.get(i));
                    assertEquals(i, p.fetchChangeKind());
                    Hashtable<String, String> data = new Hashtable<String, String>();
                    p.extractValues(data);
                    assertEquals(expected[i], new java.util.TreeMap<String, String>(data).toString());
                }
            } finally {
                st.execute("SELECT pg_drop_replication_slot('issue14')");
            }
        }
    }

    @Test
    void wal2jsonRules() throws Exception {
        Wal2JsonChangeParser p = new Wal2JsonChangeParser();
        p.setSource("{\"change\":[]}");
        assertEquals(3, p.fetchChangeKind());
        p.setSource("{\"change\":[{\"kind\":\"truncate\"}]}");
        Exception e = assertThrows(Exception.class, p::fetchChangeKind);
        assertTrue(e.getMessage().startsWith("Unknown operation type, data: {"));
        p.setSource("{\"change\":[{\"kind\":\"insert\",\"columnnames\":[\"id\",\"name\"],\"columnvalues\":[1]}]}");
        assertEquals(0, p.fetchChangeKind());
        e = assertThrows(Exception.class, () -> p.extractValues(new Hashtable<String, String>()));
        assertTrue(e.getMessage().startsWith("Failed to parse wal2json result, data{"));
    }
}
