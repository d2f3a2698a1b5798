/*
 * Runs the file-driver operations end to end against a JUnit temp folder and against FTP, FTPS,
 * SFTP and HTTP servers bound to port 0 on 127.0.0.1. The operations cover table listing,
 * aggregation, reading, CSV insert, JSON table discovery and URI type rules. Each test builds a
 * MemoryContext with context(), whose first argument becomes the Connection string and whose other
 * name=value strings become input attributes. It then executes an operation and reads back the
 * items it pushed, usually through run(). Servers are stopped and log handlers removed in finally
 * blocks, so a failed assertion does not leave them running.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import belvomex.MemoryContext;
import belvomex.MemoryItem;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/** The file-driver jobs on local files and on FTP, SFTP and HTTP servers started here on free ports. */
class FileDriverTest {
    static {
        // CryptoTest registers the HMAC-only stand-in for "BCFIPS"; SSHD would take it for its EC keys
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
    }

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so files written by
     * one test never appear in another's listing.
     */
    @TempDir
    Path dir;

    /**
     * Each input is split at its first '=', so a value may itself contain '='. A string with no
     * '=' makes substring throw. Attributes are appended in argument order.
     */
    static MemoryContext context(String connection, String... inputs) {
        MemoryItem input = new MemoryItem();
        for (String s : inputs)
            input.appendAttr(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        MemoryContext ctx = new MemoryContext(input);
        ctx.setObject("connection", new Connection(connection));
        ctx.setObject("StateStore", new StateStore());
        return ctx;
    }

    /**
     * Pushed items accumulate on the context. The returned list therefore covers every item pushed
     * by every exec on ctx so far, in push order, not only this call's.
     */
    static List<String> run(RSBOperation op, MemoryContext ctx, String attr) throws RSBException {
        op.exec(ctx);
        ArrayList<String> values = new ArrayList<String>();
        for (RSBItem item : ctx.getPushedItems())
            values.add(item.getAttr(attr));
        return values;
    }

    /** A folder with orders.csv, notes.md, .hidden.csv and sub/items.csv. */
    Path folder() throws Exception {
        // createDirectories makes data and data/sub in one call. notes.md exercises the extension
        // filter and .hidden.csv the leading-dot file.
        Path data = Files.createDirectories(dir.resolve("data/sub"));
        Files.writeString(dir.resolve("data/orders.csv"), "id,name\n1,a\n");
        Files.writeString(dir.resolve("data/notes.md"), "x");
        Files.writeString(dir.resolve("data/.hidden.csv"), "x");
        Files.writeString(data.resolve("items.csv"), "id\n2\n");
        return dir.resolve("data");
    }

    @Test
    void tablesOfLocalFolderFileStreamAndView() throws Exception {
        Path data = folder();
        MemoryContext ctx = context("", "URI=" + data);
        // Each CSV yields two tables, one with and one without the extension, and sub-folder files
        // are named by relative path. notes.md and .hidden.csv are left out.
        assertEquals(List.of("orders.csv", "orders", "sub/items.csv", "sub/items"), run(new FileTableOperation(), ctx, "TableName"));
        // The name without the extension is the one flagged hidden in each pair.
        assertEquals(List.of("false", "true", "false", "true"), run(new FileTableOperation(), context("", "URI=" + data), "IsHidden"));
        // Item 2 is sub/items.csv; its other:uri is the absolute path built from the URI.
        assertEquals(data + "/sub/items.csv", ctx.getPushedItems().get(2).getAttr("other:uri"));
        // IncludeFiles adds extensions to CSV; a "file://" URI names the same folder
        assertEquals(List.of("notes.md", "notes", "orders.csv", "orders", "sub/items.csv", "sub/items"),
            run(new FileTableOperation(), context("IncludeFiles=MD", "URI=file://" + data), "TableName"));
        // One-argument calls pass the whole string as the connection, so URI, IncludeFiles and
        // AggregateFiles are read from the connection string too. A URI naming a single file lists
        // only that file's pair.
        assertEquals(List.of("orders.csv", "orders"), run(new FileTableOperation(), context("URI=" + data + "/orders.csv"), "TableName"));
        // A remote file URI gets the fixed name streamedtable, and here the name without the
        // extension comes first.
        assertEquals(List.of("streamedtable", "streamedtable.csv"), run(new FileTableOperation(), context("", "URI=https://example.com/a.csv"), "TableName"));
        MemoryContext view = context("AggregateFiles=true;URI=" + data);
        // AggregateFiles collapses the folder into a single VIEW named AggregatedFiles in place of
        // per-file tables.
        assertEquals(List.of("AggregatedFiles"), run(new FileTableOperation(), view, "TableName"));
        assertEquals("VIEW", view.getPushedItems().get(0).getAttr("TableType"));
        // no URI: no tables
        assertEquals(List.of(), run(new FileTableOperation(), context(""), "TableName"));
    }

    @Test
    void tablesOfFtpFtpsAndSftpFolders() throws Exception {
        Path data = folder();
        FtpServerFactory ftpFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the bound port is read back after start.
        listener.setPort(0);
        ftpFactory.addListener("default", listener.createListener());
        // FTPS (explicit TLS) on a second port, with a key made here
        Path keys = dir.resolve("keys.p12");
        // keytool from the running JDK writes an RSA key pair into a PKCS12 store, with error
        // output merged into standard output. Exit code 0 is asserted before the store is used.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "ftp", "-dname", "CN=127.0.0.1", "-keystore", keys.toString(), "-storepass", "secret", "-storetype", "PKCS12")
            .redirectErrorStream(true).start().waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keys.toFile());
        ssl.setKeystorePassword("secret");
        ssl.setKeystoreType("PKCS12");
        // The same ListenerFactory, still on port 0, now carries the TLS configuration, so the
        // second listener gets its own free port.
        listener.setSslConfiguration(ssl.createSslConfiguration());
        ftpFactory.addListener("tls", listener.createListener());
        ftpFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword("pw");
        // The home directory is the temp folder, so the FTP path /data/ names the folder built by
        // folder().
        user.setHomeDirectory(dir.toString());
        ftpFactory.getUserManager().save(user);
        FtpServer ftp = ftpFactory.createServer();
        ftp.start();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((name, password, session) -> name.equals("u") && password.equals("pw"));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // SFTP is rooted at the same temp folder, so the sftp URI below uses the same /data/ path
        // as FTP.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir));
        sshd.start();
        try {
            // The cast reaches DefaultFtpServer to read the port the default listener actually
            // bound.
            int ftpPort = ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("default").getPort();
            // FTP and FTPS take User and Password from the connection string; SFTP below takes
            // SSHUser and SSHPassword.
            MemoryContext ctx = context("User=u;Password=pw", "URI=ftp://127.0.0.1:" + ftpPort + "/data/");
            assertEquals(List.of("orders.csv", "orders", "sub/items.csv", "sub/items"), run(new FileTableOperation(), ctx, "TableName"));
            // Remote other:uri values keep the scheme, host and port of the listing URI.
            assertEquals("ftp://127.0.0.1:" + ftpPort + "/data/sub/items.csv", ctx.getPushedItems().get(2).getAttr("other:uri"));
            int ftpsPort = ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("tls").getPort();
            ctx = context("User=u;Password=pw", "URI=ftps://127.0.0.1:" + ftpsPort + "/data/");
            assertEquals(List.of("orders.csv", "orders", "sub/items.csv", "sub/items"), run(new FileTableOperation(), ctx, "TableName"));
            ctx = context("SSHUser=u;SSHPassword=pw", "URI=sftp://127.0.0.1:" + sshd.getPort() + "/data/");
            assertEquals(List.of("orders.csv", "orders", "sub/items.csv", "sub/items"), run(new FileTableOperation(), ctx, "TableName"));
            // the rows of an SFTP file, read through the same back-end
            assertEquals(List.of("1"), run(new ReadOperation(), context("SSHUser=u;SSHPassword=pw", "URI=sftp://127.0.0.1:" + sshd.getPort() + "/data/orders.csv"), "id"));
            // A wrong password surfaces as an RSBException whose message begins with FTP login
            // failed.
            RSBException e = assertThrows(RSBException.class, () -> new FileTableOperation().exec(context("User=u;Password=wrong", "URI=ftp://127.0.0.1:" + ftpPort + "/data/")));
            assertTrue(e.getMessage().startsWith("FTP login failed"), e.getMessage());
        } finally {
            // Stopping both servers in finally frees their ports even when an assertion above
            // fails.
            ftp.stop();
            sshd.stop();
        }
    }

    @Test
    void aggregatePagesThroughFilesAndSkipsOtherSchema() throws Exception {
        // a and b share the id,name header, c has a different second column, and d matches again.
        // That leaves six matching rows for PageSize=2.
        Files.writeString(dir.resolve("a.csv"), "id,name\n1,a\n2,b\n");
        Files.writeString(dir.resolve("b.csv"), "id,name\n3,c\n4,d\n5,e\n");
        Files.writeString(dir.resolve("c.csv"), "id,other\n6,f\n");
        Files.writeString(dir.resolve("d.csv"), "id,name\n7,g\n");
        ArrayList<String> logged = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        // The handler collects what is logged under SolriDor.file; it is removed in finally so it
        // stops collecting after this test.
        Logger.getLogger("SolriDor.file").addHandler(handler);
        try {
            MemoryContext ctx = context("", "URI=" + dir, "PageSize=2");
            ArrayList<Integer> pages = new ArrayList<Integer>();
            // Reruns the operation on the same context until a run pushes nothing; before starts
            // at -1 so the first run always happens. Each run's item count is recorded as one
            // page.
            for (int before = -1; ctx.getPushedItems().size() > before; ) {
                before = ctx.getPushedItems().size();
                new AggregateOperation().exec(ctx);
                pages.add(ctx.getPushedItems().size() - before);
            }
            List<String> ids = new ArrayList<String>();
            for (RSBItem item : ctx.getPushedItems())
                ids.add(item.getAttr("id") + "@" + item.getAttr("rows@next") + ":" + item.getAttr("URI").substring(dir.toString().length() + 1));
            // rows@next numbers rows 0 to 5 across a, b and d, with c skipped. The third page
            // takes the last row of b and the row of d, so a page can span files.
            assertEquals(List.of("1@0:a.csv", "2@1:a.csv", "3@2:b.csv", "4@3:b.csv", "5@4:b.csv", "7@5:d.csv"), ids);
            // The fourth run pushes 0 items, which ends the loop.
            assertEquals(List.of(2, 2, 2, 0), pages);
            // c.csv is logged once, not once per run.
            assertEquals(List.of(dir.resolve("c.csv") + ": File does not match schema."), logged);
        } finally {
            Logger.getLogger("SolriDor.file").removeHandler(handler);
        }
    }

    @Test
    void aggregateOverHttpFolder() throws Exception {
        // Port 0 again; a backlog of 0 lets the server use the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // The index page mixes a relative link, a single-quoted folder link, a parent link and
            // a sort query; the sub page uses an absolute-path link.
            String body = path.equals("/files/") ? "<a href=\"a.csv\">a</a> <a href='sub/'>sub</a> <a href=\"../\">up</a> <a href=\"?C=N\">sort</a>"
                : path.equals("/files/sub/") ? "<a href=\"/files/sub/b.csv\">b</a>"
                : path.equals("/files/a.csv") ? "id\n1\n" : path.equals("/files/sub/b.csv") ? "id\n2\n" : null;
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is used for the empty
            // 404 replies.
            x.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/files/";
            MemoryContext ctx = context("", "URI=" + base);
            // Only a.csv and sub/b.csv give rows; the parent and sort-query links add none.
            assertEquals(List.of("1", "2"), run(new AggregateOperation(), ctx, "id"));
            // The absolute /files/sub/b.csv link is resolved against the server, giving base plus
            // sub/b.csv.
            assertEquals(base + "sub/b.csv", ctx.getPushedItems().get(1).getAttr("URI"));
            RSBException e = assertThrows(RSBException.class, () -> new ReadOperation().exec(context("", "URI=" + base + "missing.csv")));
            // The HTTP status of the missing file becomes the exception's code.
            assertEquals("404", e.getCode());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void factoryTypesAndIncludeRules() throws Exception {
        FileListing gs = new FileListing(context(""), new MemoryItem());
        gs.getItem().setAttr("URI", "ignite://cache/a/");
        // An ignite URI has no provider, so createProvider fails with code 500.
        RSBException e = assertThrows(RSBException.class, () -> StorageProviderFactory.getInstance().createProvider(gs));
        assertEquals("500", e.getCode());
        assertEquals("The selected storage source is not supported!", e.getMessage());

        FileListing local = new FileListing(context(""), new MemoryItem());
        // The rule list combines NOEXT, a wildcard extension and a modified-date condition.
        local.setOption("IncludeFiles", "NOEXT,*.txt,ModifiedDate>2024-01-01");
        FilteredFileList list = StorageUtils.createFileList(local);
        long newer = DateTimeValue.parse("2024-06-01T00:00:00Z").getTime();
        long older = DateTimeValue.parse("2023-06-01T00:00:00Z").getTime();
        list.add(new FileEntry(ConnectionType.LOCAL_FILE, "/a.txt", "a.txt", true, newer, -1));
        list.add(new FileEntry(ConnectionType.LOCAL_FILE, "/b.txt", "b.txt", true, older, -1));
        list.add(new FileEntry(ConnectionType.LOCAL_FILE, "/README", "README", true, newer, -1));
        list.add(new FileEntry(ConnectionType.LOCAL_FILE, "/c.CSV", "c.CSV", true, newer, -1));
        list.add(new FileEntry(ConnectionType.LOCAL_FILE, "/d.md", "d.md", true, newer, -1));
        list.add(new FileEntry(ConnectionType.LOCAL_FILE, "/dir.md", "dir.md", false, older, -1));
        ArrayList<String> kept = new ArrayList<String>();
        for (Object o : list)
            kept.add(((FileEntry) o).getName());
        // Entries are filtered as they are added. b.txt is older than the date and d.md matches no
        // rule, so both are dropped. README has no extension, c.CSV is a CSV in upper case, and
        // dir.md is a folder kept despite its extension and date.
        assertEquals(List.of("a.txt", "README", "c.CSV", "dir.md"), kept);
    }

    @Test
    void csvInsertSingleFileAndBatches() throws Exception {
        // One Connection is shared by both row inserts and the batch inserts below, replacing the
        // new one that context() made.
        Connection db = new Connection("");
        String out = dir.toString();
        for (String[] row : new String[][] { { "1", "a" }, { "2", "b" } }) {
            MemoryContext ctx = context("", "table=orders", "uri=" + out, "id=" + row[0], "name=" + row[1]);
            ctx.setObject("connection", db);
            new CsvInsertOperation().exec(ctx);
        }
        // orders gains .csv, and the header is written once. Each row is then appended with CRLF
        // line ends.
        assertEquals("id,name\r\n1,a\r\n2,b\r\n", Files.readString(dir.resolve("orders.csv")));
        // The table name t.txt keeps its extension and IncludeColumnHeaders=false drops the
        // header. With one column no tab appears.
        MemoryContext tab = context("FMT=TabDelimited;IncludeColumnHeaders=false", "table=t.txt", "uri=" + out, "id=3");
        new CsvInsertOperation().exec(tab);
        assertEquals("3\r\n", Files.readString(dir.resolve("t.txt")));

        for (String id : new String[] { "4", "5" }) {
            // FilePerBatch with TableName_BatchNumber writes each exec to a new file inside a
            // folder named after the table.
            MemoryContext ctx = context("", "table=orders", "uri=" + out, "InsertMode=FilePerBatch", "BatchNamingConvention=TableName_BatchNumber", "id=" + id);
            ctx.setObject("connection", db);
            new CsvInsertOperation().exec(ctx);
        }
        // Batch numbers start at 1 and rise by one per exec.
        assertEquals("id\r\n4\r\n", Files.readString(dir.resolve("orders/orders_1.csv")));
        assertEquals("id\r\n5\r\n", Files.readString(dir.resolve("orders/orders_2.csv")));
        // the relative name of the next batch file, the table taken from the query
        MemoryContext query = context("", "InsertMode=FilePerBatch", "BatchNamingConvention=TableName_BatchNumber");
        query.setObject("connection", db);
        // With no table input the name comes from the query, and the batch file keeps its .txt
        // extension.
        query.setObject("Query", SqlStatement.parse("SELECT * FROM [orders.txt]"));
        // getOutputUri returns a path relative to the output folder; batch 3 follows the two
        // batches written above.
        assertEquals("orders/orders_3.txt", CsvInsertOperation.getOutputUri(query));
        query.getInputItem().setAttr("InsertMode", "SingleFile");
        query.getInputItem().setAttr("Table", "t");
        // Table t takes precedence over the query's orders.txt and gets .csv in SingleFile mode.
        assertEquals("t.csv", CsvInsertOperation.getOutputUri(query));

        // timestamp names use the 24-hour clock
        String before = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        // With no naming convention the name is a timestamp. CreateBatchFolder=false puts the file
        // straight into ts, which the insert itself creates.
        new CsvInsertOperation().exec(context("CreateBatchFolder=false", "table=x", "uri=" + dir.resolve("ts"), "InsertMode=FilePerBatch", "id=6"));
        // before and after bracket the run, so the check still holds if the hour changes during
        // it.
        String after = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        String name;
        try (var files = Files.list(dir.resolve("ts"))) {
            name = files.findFirst().get().getFileName().toString();
        }
        // Seventeen digits, then batch number 1.
        assertTrue(name.matches("\\d{17}_1\\.csv"), name);
        // The prefix is compared in 24-hour HH, so an afternoon run would not match a 12-hour
        // clock.
        assertTrue(name.startsWith(before) || name.startsWith(after), name + " vs " + before);
    }

    @Test
    void jsonSysTables() throws Exception {
        // a.items and b.items share the name items, item and itemsx differ only by a suffix, and
        // a.items holds a nested sub array.
        Path doc = Files.writeString(dir.resolve("doc.json"),
            "{\"a\":{\"items\":[{\"id\":1,\"sub\":[{\"k\":1}]}]},\"b\":{\"items\":[{\"id\":2}]},\"item\":[{\"x\":1}],\"itemsx\":[{\"y\":2}]}");
        MemoryContext ctx = context("DataModel=Relational", "URI=" + doc);
        new JsonSysTablesOperation().exec(ctx);
        ArrayList<String> tables = new ArrayList<String>();
        for (RSBItem t : ctx.getPushedItems())
            tables.add(t.getAttr("tablename") + " " + t.getAttr("other:jsonpath") + " [" + t.getAttr("other:excludepaths") + "] " + t.getAttr("other:parenttablename"));
        // Sorting makes the check independent of push order.
        tables.sort(null);
        // The clashing items names get their parent as a prefix. sub becomes a child table of
        // a_items and is excluded from it through a /json path. item and itemsx stay separate
        // tables.
        assertEquals(List.of("a_items $.a.items [/json/a/items/sub] null", "b_items $.b.items [] null", "item $.item [] null",
            "itemsx $.itemsx [] null", "sub $.a.items.sub [] a_items"), tables);
        // document mode keeps the first path unless a later one is its parent
        assertEquals(List.of("itemsx"), run(new JsonSysTablesOperation(), context("", "URI=" + doc, "JSONPath=$.itemsx;$.item"), "tablename"));
        // The later /json/a/items is the parent of $.a.items.sub, so it replaces it and is named
        // by its last segment; both path notations are accepted.
        assertEquals(List.of("items"), run(new JsonSysTablesOperation(), context("", "URI=" + doc, "JSONPath=$.a.items.sub;/json/a/items"), "tablename"));
        RSBException e = assertThrows(RSBException.class, () -> new JsonSysTablesOperation().exec(context("JSONFormat=JSONRows", "URI=" + doc)));
        // The JSONRows format requires an explicit JSONPath.
        assertEquals("A JSONPath value must be specified when using the JSONROWS JSONFormat.", e.getMessage());
    }

    @Test
    void uriTypesAndPrefixes() throws Exception {
        assertEquals(ConnectionType.GOOGLE_CLOUD_STORAGE, ConnectionUriRegistry.detectType("gs://b/a.csv", null));
        // A drive-letter path with backslashes counts as local.
        assertEquals(ConnectionType.LOCAL_FILE, ConnectionUriRegistry.detectType("C:\\data\\a.csv", null));
        // Scheme matching ignores case.
        assertEquals(ConnectionType.FTPS, ConnectionUriRegistry.detectType("FTPS://h/a", null));
        assertEquals(ConnectionType.CUSTOM_S3_SERVICE, ConnectionUriRegistry.detectType("s3://b/k", new DbConnection("StorageBaseURL=http://minio:9000")));
        assertEquals(ConnectionType.AMAZON_S3, ConnectionUriRegistry.detectType("s3://b/k", new DbConnection("CustomURL=https://s3-fips.us-east-1.amazonaws.com")));
        // The literal {stream} selects a custom stream.
        assertEquals(ConnectionType.CUSTOM_STREAM, ConnectionUriRegistry.detectType("{stream}", null));
        assertEquals(ConnectionType.UNKNOWN, ConnectionUriRegistry.detectType("zz://x", null));
        RSBException e = assertThrows(RSBException.class, () -> ConnectionUriRegistry.validatePrefix(ConnectionType.GOOGLE_CLOUD_STORAGE, "s3://x"));
        assertEquals("URI for connection type Google cloud storage must start with the prefix: gs://", e.getMessage());
        // applyPrefix returns a correctly prefixed URI unchanged, adds the prefix to a bare
        // bucket/key, and throws on another scheme's prefix.
        assertEquals("gs://b/a", ConnectionUriRegistry.applyPrefix(ConnectionType.GOOGLE_CLOUD_STORAGE, "gs://b/a"));
        assertEquals("s3://b/k", ConnectionUriRegistry.applyPrefix(ConnectionType.AMAZON_S3, "b/k"));
        assertThrows(RSBException.class, () -> ConnectionUriRegistry.applyPrefix(ConnectionType.AMAZON_S3, "gs://b/k"));
    }
}
