/*
 * Tests stand-alone components against real or local peers: the connection pool manager with a
 * connection that counts opens and closes, the pool config and connection string parsers, the SSH
 * command executor against an in-process Apache SSHD server running commands through /bin/sh, the
 * wal2json parser against a PostgreSQL replication slot and hand-written messages, the AS4 client
 * against a local AS4 server, and the print tag's rendering, checks and code generation. Listener
 * classes record callbacks as short strings so event order and content can be asserted. The
 * PostgreSQL test needs a local database with the wal2json plugin.
 */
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
        /**
         * Raised only after the parent call returns, so they count completed opens and closes.
         */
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
        // setFactory installs the supplier getConnection uses to build new connections and returns
        // the manager.
        ConnectionPoolManager pm = ConnectionPoolManager.setFactory(CountingConnection::new);
        // One connection at most, with a one-second wait for a free one.
        String cs = "Server=a;UseConnectionPooling=true;Pool Max Size=1;PoolWaitTime=1";
        CountingConnection c1 = (CountingConnection) pm.getConnection("b", cs);
        assertEquals(1, c1.opens);
        // The connection keeps the full connection string unchanged.
        assertEquals("Server=a;UseConnectionPooling=true;Pool Max Size=1;PoolWaitTime=1", c1.connectionString);
        long t = System.currentTimeMillis();
        // With the only connection out, a second request waits about a second, then fails naming
        // max size 1.
        Exception busy = assertThrows(Exception.class, () -> pm.getConnection("b", cs));
        assertTrue(busy.getMessage().contains("max size 1"), busy.getMessage());
        assertTrue(System.currentTimeMillis() - t >= 900);
        pm.releaseConnection(c1);
        // A released connection is handed out again as the same object without reopening, so opens
        // stays 1.
        assertSame(c1, pm.getConnection("b", cs));
        assertEquals(1, c1.opens);
        // A different connection string gets its own pool.
        CountingConnection other = (CountingConnection) pm.getConnection("b", "Server=b;UseConnectionPooling=true");
        assertNotSame(c1, other);
        // c1 is released first so it is idle when closePool closes it and drops the pool.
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
        // Called twice in a row; the test requires only that neither call throws.
        ConnectionPoolManager.shutdownIfIdle();
        ConnectionPoolManager.shutdownIfIdle();
    }

    @Test
    void poolConfigRules() throws Exception {
        Hashtable p = new Hashtable();
        // An empty table gives pooling off.
        assertFalse(ConnectionPoolManager.parsePoolConfig(p).enabled);
        p.put("useconnectionpooling", "TRUE");
        p.put("poolwaittime", "30");
        p.put("poolminsize", "5");
        p.put("poolmaxsize", "3");
        // "TRUE" enables pooling regardless of case; 30 seconds become 30000 ms; a min size of 5
        // above the max of 3 is cut to 3; the idle timeout, not set, is 60000.
        PoolConfig c = ConnectionPoolManager.parsePoolConfig(p);
        assertTrue(c.enabled);
        assertEquals(30000, c.waitTime);
        assertEquals(3, c.minSize);
        assertEquals(60000, c.idleTimeout);
        // Keys are trimmed and lowercased, values trimmed; a quoted value keeps its ';'; the empty
        // segment and "Flag" without '=' are dropped, leaving 2 entries.
        Hashtable cs = ConnectionStringParser.parse("User = x;Password=\"a;b\";;Flag", true);
        assertEquals("x", cs.get("user"));
        assertEquals("a;b", cs.get("password"));
        assertEquals(2, cs.size());
    }

    /**
     * Connection events go to log; output callbacks are synchronized so stdout and stderr writes
     * are serialised.
     */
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

    /**
     * Listens on a free local port with a generated host key, accepts only user u with password
     * pw, and runs each command through /bin/sh -c.
     */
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

    /**
     * Settings are passed as "Name=value" strings; Timeout 20 gives slow machines room.
     */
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
            // The assertions right after it rely on execute returning once the output and exit
            // status are in.
            ce.execute("echo hi");
            assertEquals("hi\n", ev.out.toString(StandardCharsets.UTF_8));
            assertEquals("true", ce.config("CommandHasExited"));
            // The session is opened and closed within the one execute.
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
            // Stdin is fed to the command, which cat copies to stdout.
            ce.config("Stdin=abc");
            ce.execute("cat; echo oops >&2; exit 3");
            assertEquals("abc", ev.out.toString(StandardCharsets.UTF_8));
            assertEquals("oops\n", ev.err.toString(StandardCharsets.UTF_8));
            // Exit status 3 is reported through onError with code 3.
            assertTrue(ev.log.contains("3 The command exited with status 3."), ev.log.toString());

            int events = ev.log.size();
            // An empty command raises no events at all.
            ce.execute("");
            assertEquals(events, ev.log.size());
            Events bad = new Events();
            // A wrong password fails with 1033, and the only logged event is the error, with no
            // connected event before it.
            DecodeException e = assertThrows(DecodeException.class, () -> executor(bad, sshd.getPort(), "wrong").execute("echo hi"));
            assertEquals(1033, e.getCode());
            assertTrue(e.getMessage().startsWith("Error executing command: Could not connect to 127.0.0.1"), e.getMessage());
            assertEquals(1, bad.log.size());

            Events slow = new Events();
            CommandExecutor sc = executor(slow, sshd.getPort(), "pw");
            // A one-second timeout on a five-second sleep fails with 1033 and a message starting
            // with Timeout.
            sc.config("Timeout=1");
            DecodeException t = assertThrows(DecodeException.class, () -> sc.execute("sleep 5"));
            assertEquals(1033, t.getCode());
            assertTrue(t.getMessage().startsWith("Timeout"), t.getMessage());

            // a server that closes the channel before any exit status
            sshd.setCommandFactory((channel, command) -> {
                channel.close(false);
                return new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel);
            });
            DecodeException d = assertThrows(DecodeException.class, () -> executor(new Events(), sshd.getPort(), "pw").execute("echo hi"));
            assertEquals("1033 Error executing command: Command execution failed: server disconnected before the process exited.", d.getCode() + " " + d.getMessage());
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    void wal2jsonChangesFromPostgres() throws Exception {
        try (java.sql.Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/solridor_wal", "solridor_wal", "solridor_wal");
             Statement st = db.createStatement()) {
            // Drops a slot left by an earlier run; with none the query returns no rows.
            st.execute("SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name = 'solridor_wal'");
            st.execute("DROP TABLE IF EXISTS wal14");
            st.execute("CREATE TABLE wal14 (id int PRIMARY KEY, name text, note text)");
            // Full replica identity makes update and delete messages carry the old column values.
            st.execute("ALTER TABLE wal14 REPLICA IDENTITY FULL");
            st.execute("SELECT pg_create_logical_replication_slot('solridor_wal', 'wal2json')");
            try {
                st.execute("INSERT INTO wal14 VALUES (1, 'a', NULL)");
                st.execute("UPDATE wal14 SET name = 'b' WHERE id = 1");
                st.execute("DELETE FROM wal14 WHERE id = 1");
                List<String> messages = new ArrayList<String>();
                // Format version 1 gives one JSON message per transaction, each with a change
                // array.
                try (ResultSet rs = st.executeQuery("SELECT data FROM pg_logical_slot_get_changes('solridor_wal', NULL, NULL, 'format-version', '1')")) {
                    while (rs.next())
                        messages.add(rs.getString(1));
                }
                assertEquals(3, messages.size(), messages.toString());
                // Insert and update give the new values, delete the old ones; the NULL note never
                // appears.
                String[] expected = {"{id=1, name=a}", "{id=1, name=b}", "{id=1, name=b}"};
                for (int i = 0; i < 3; i++) {
                    Wal2JsonChangeParser p = new Wal2JsonChangeParser();
                    p.setSource(messages.get(i));
                    // Kinds are numbered in statement order: 0 insert, 1 update, 2 delete.
                    assertEquals(i, p.fetchChangeKind());
                    Hashtable<String, String> data = new Hashtable<String, String>();
                    p.extractValues(data);
                    // A TreeMap sorts the keys so the string form is fixed.
                    assertEquals(expected[i], new java.util.TreeMap<String, String>(data).toString());
                }
            } finally {
                // Dropped in finally so the next run can create the slot again.
                st.execute("SELECT pg_drop_replication_slot('solridor_wal')");
            }
        }
    }

    @Test
    void wal2jsonRules() throws Exception {
        Wal2JsonChangeParser p = new Wal2JsonChangeParser();
        p.setSource("{\"change\":[]}");
        // An empty change array gives kind 3.
        assertEquals(3, p.fetchChangeKind());
        p.setSource("{\"change\":[{\"kind\":\"truncate\"}]}");
        // A truncate change is not a known kind and throws with the data in the message.
        Exception e = assertThrows(Exception.class, p::fetchChangeKind);
        assertTrue(e.getMessage().startsWith("Unknown operation type, data: {"));
        // Two names and one value: the kind still reads as insert, but extracting the values
        // fails.
        p.setSource("{\"change\":[{\"kind\":\"insert\",\"columnnames\":[\"id\",\"name\"],\"columnvalues\":[1]}]}");
        assertEquals(0, p.fetchChangeKind());
        e = assertThrows(Exception.class, () -> p.extractValues(new Hashtable<String, String>()));
        assertTrue(e.getMessage().startsWith("Failed to parse wal2json result, data{"));
        // A null key value is skipped, leaving only id.
        p.setSource("{\"change\":[{\"kind\":\"delete\",\"oldkeys\":{\"keynames\":[\"id\",\"note\"],\"keyvalues\":[1,null]}}]}");
        assertEquals(2, p.fetchChangeKind());
        Hashtable<String, String> data = new Hashtable<String, String>();
        p.extractValues(data);
        assertEquals("{id=1}", data.toString());
    }

    /**
     * Header names are lowercased and parts logged by content id; other callbacks are ignored.
     */
    static class AS4Events implements AS4Listener {
        final List<String> log = new ArrayList<String>();

        public void onHeader(String name, String value) { log.add("header " + name.toLowerCase()); }
        public void onPart(String name, String value, String contentType, String contentID) { log.add("part " + contentID); }
        public void onPartData(String name, String contentType, String contentID, byte[] value) { }
        public void onError(int code, String message) { log.add("error " + code + " " + message); }
        public void onWarning(int code, String message) { }
        public void onStatus(int status) { log.add("status " + status); }
        public void onFragment(int id, String message) { }
        public void onConnection(String host, String contentType) { }
        public void onAttachment(String name, String contentType, String contentID, String messageID, String refID, boolean isAttachment) { }
        public void onProgress(int bytesRead) { }
        public void onTransfer(int code, long retryCount, int retryLimit, byte[] value) { }
        public void onSelection(String contentType, String[] name, String contentID, boolean[] encoding) { }
    }

    /**
     * Builds a client with URL, parties, service, action, attachment and Basic credentials u and
     * p.
     */
    static AS4Client as4(AS4Events ev, int port, java.nio.file.Path payload) {
        AS4Client c = new AS4Client(ev, null);
        c.config("URL=http://127.0.0.1:" + port + "/as4");
        c.config("From=org-a");
        c.config("To=org-b");
        c.config("Service=orders");
        c.config("Action=submit");
        c.config("Attachment=" + payload);
        c.config("User=u");
        c.config("Password=p");
        return c;
    }

    @Test
    void as4SendGetsReceipt(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        com.sun.net.httpserver.HttpServer server = stubs.AS4Server.start(0, "u:p");
        try {
            java.nio.file.Path payload = java.nio.file.Files.writeString(dir.resolve("order.xml"), "<order>1</order>");
            AS4Events ev = new AS4Events();
            AS4Client c = as4(ev, server.getAddress().getPort(), payload);
            // A full exchange: the last event is status 0, and the MessageId and StatusText come
            // from the server's receipt.
            c.send();
            assertEquals("status 0", ev.log.get(ev.log.size() - 1), ev.log.toString());
            assertTrue(ev.log.contains("header content-type"), ev.log.toString());
            assertTrue(c.config("MessageId").endsWith("@as4-standin"), c.config("MessageId"));
            assertTrue(c.config("StatusText").matches("Receipt \\S+@as4-standin for \\S+@as4client\\."), c.config("StatusText"));
            assertTrue(c.config("MessageHeaders").contains("multipart/related"), c.config("MessageHeaders"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void as4ErrorsFileAndReplay(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        com.sun.net.httpserver.HttpServer server = stubs.AS4Server.start(0, "u:p");
        int port = server.getAddress().getPort();
        try {
            java.nio.file.Path payload = java.nio.file.Files.writeString(dir.resolve("order.xml"), "<order>1</order>");
            AS4Events ev = new AS4Events();
            AS4Client c = as4(ev, port, payload);
            // An empty Service leads to an error 9 reported through onError, followed by status 2.
            c.config("Service=");
            c.send();
            assertEquals(List.of("header content-type", "error 9 EBMS:0009 InvalidHeader: Missing Service.", "status 2"), ev.log.subList(ev.log.size() - 3, ev.log.size()));

            c.config("Password=wrong");
            // The server's 401 becomes code 1212.
            DecodeException denied = assertThrows(DecodeException.class, c::send);
            assertEquals(1212, denied.getCode());
            assertTrue(denied.getMessage().startsWith("Unable to post request: HTTP error 401"), denied.getMessage());

            AS4Client noUrl = new AS4Client(ev, null);
            // Sending with no URL gives code 1211.
            assertEquals(1211, assertThrows(DecodeException.class, noUrl::send).getCode());
            // An anonymous subclass clears currentMessage so sendReceipt has nothing to send and
            // fails with 705.
            assertEquals(705, assertThrows(DecodeException.class, () -> {
                AS4Client n = new AS4Client(null, null) {
                    { currentMessage = null; }
                };
                n.sendReceipt();
            }).getCode());

            // the request written to a file, posted by hand, its reply saved and replayed
            AS4Client f = as4(new AS4Events(), port, payload);
            java.nio.file.Path request = dir.resolve("request.txt");
            // PostToFile writes the request to a file instead of posting it; TempPath sets where
            // temporary files go.
            f.config("PostToFile=" + request);
            f.config("TempPath=" + dir);
            f.send();
            // ISO-8859-1 maps each byte to one char, so the body bytes survive being cut as a
            // String.
            String raw = new String(java.nio.file.Files.readAllBytes(request), StandardCharsets.ISO_8859_1);
            int split = raw.indexOf("\r\n\r\n");
            // The first header line of the written request is taken to be its Content-Type.
            String type = raw.substring(0, split).split("\r\n")[0].substring("Content-Type: ".length());
            java.net.http.HttpResponse<String> reply = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + port + "/as4"))
                    .header("Content-Type", type)
                    .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("u:p".getBytes()))
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofByteArray(raw.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1))).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
            assertTrue(reply.body().contains("Receipt"), reply.body());
            // Stored as a raw HTTP response: status line, header, blank line, body.
            java.nio.file.Path saved = java.nio.file.Files.writeString(dir.resolve("reply.txt"), "HTTP/1.1 200 OK\r\nContent-Type: application/soap+xml\r\n\r\n" + reply.body());
            AS4Events rev = new AS4Events();
            AS4Client r = new AS4Client(rev, null);
            r.config("URL=http://127.0.0.1:" + port + "/as4");
            r.config("User=u");
            r.config("Password=p");
            // Setting ResponseFile parses the stored reply at once, logging a header and status 0
            // and setting MessageId from it.
            r.config("ResponseFile=" + saved);
            assertEquals(List.of("header content-type", "status 0"), rev.log);
            assertTrue(reply.body().contains(r.config("MessageId")));
            // Replaying the stored receipt ends with status 3.
            r.sendFromStoredReceipt();
            assertEquals("status 3", rev.log.get(rev.log.size() - 1));
            // No temporary file is left in TempPath.
            assertFalse(java.nio.file.Files.list(dir).anyMatch(p -> p.toString().endsWith(".tmp")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void printTagRendersToOutputAndFeed() throws Exception {
        // printtofeed writes the rendered text to the feed as well; [name] is replaced by the
        // item's value, non-ASCII characters included.
        TagModel model = new TagModel("rsb:print", "Hi [name]", "t.rsb:1");
        model.attributes.add(new TagAttribute("printtofeed", "True"));
        PrintTag tag = new PrintTag(model);
        belvomex.MemoryItem item = new belvomex.MemoryItem();
        item.setAttr("name", "Al\u00e9");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream feed = new ByteArrayOutputStream();
        tag.execute(new RenderContext(item, out, feed));
        assertEquals("Hi Al\u00e9", out.toString(StandardCharsets.UTF_8));
        assertEquals("Hi Al\u00e9", feed.toString(StandardCharsets.UTF_8));
        assertEquals("rsb:print", tag.getName());
    }

    @Test
    void printTagRulesAndCode() throws Exception {
        TagModel bad = new TagModel("api:print", "x", null);
        bad.attributes.add(new TagAttribute("x", "true"));
        // An unknown attribute fails at construction; the code is the tag name.
        belvomex.RSBException e = assertThrows(CompileException.class, () -> new PrintTag(bad));
        assertEquals("Unknown attribute \"x\".", e.getMessage());
        assertEquals("api:print", e.getCode());

        TagModel lit = new TagModel("print", "[name]", null);
        // literal leaves [name] as written; without printtofeed the feed stays empty.
        lit.attributes.add(new TagAttribute("literal", "TRUE"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream feed = new ByteArrayOutputStream();
        new PrintTag(lit).execute(new RenderContext(new belvomex.MemoryItem(), out, feed));
        assertEquals("[name]", out.toString(StandardCharsets.UTF_8));
        assertEquals(0, feed.size());

        TagModel open = new TagModel("print", "Hi [name", null);
        RenderContext ctx = new RenderContext(new belvomex.MemoryItem(), out, null);
        // An unclosed bracket fails at execute, and the same exception is also stored in the
        // context.
        CompileException unclosed = assertThrows(CompileException.class, () -> new PrintTag(open).execute(ctx));
        assertTrue(unclosed.getMessage().startsWith("Missing ]"), unclosed.getMessage());
        assertSame(unclosed, ctx.error);

        CodeWriter code = new CodeWriter();
        // The generated code is a comment with the text, then one call with the name, text, the
        // two flags and context.
        new PrintTag("print", "Hi [name]", true, false).generate(code);
        assertEquals("// Hi [name]\nRSBPrintKeyWord.Exec(\"print\", \"Hi [name]\", true, false, context);\n", code.toString());
        code = new CodeWriter();
        // Text without brackets gets an extra comment and its last flag comes out true; quotes are
        // escaped.
        new PrintTag("print", "plain \"text\"", false, false).generate(code);
        assertTrue(code.toString().endsWith("// No Dynamic content, the compiled code is optimized.\nRSBPrintKeyWord.Exec(\"print\", \"plain \\\"text\\\"\", false, true, context);\n"), code.toString());
        code = new CodeWriter();
        new PrintTag("print", "a".repeat(70000), false, true).generate(code);
        // 70000 characters are split into three appends to buffer0; one holds exactly 4464,
        // leaving 65536 for the other two.
        assertEquals(3, code.toString().split("buffer0 \\+= ").length - 1);
        assertTrue(code.toString().contains("\"" + "a".repeat(4464) + "\";"));
    }
}
