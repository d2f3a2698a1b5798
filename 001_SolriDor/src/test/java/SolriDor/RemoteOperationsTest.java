package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.MemoryContext;
import belvomex.MemoryItem;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import stubs.BoxServer;
import stubs.DropboxServer;
import stubs.StsServer;

/** The Box, Dropbox and STS jobs against their stand-ins, started here on free ports. */
class RemoteOperationsTest {
    static int box;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        box = BoxServer.start(0, "tok").getAddress().getPort();
        int dropbox = DropboxServer.start(0, "dtok").getAddress().getPort();
        int sts = StsServer.start(0, "AKID:s3cret").getAddress().getPort();
        System.setProperty(HttpTransfer.HOSTS_PROPERTY, "api.box.com=127.0.0.1:" + box + ",upload.box.com=127.0.0.1:" + box
            + ",content.dropboxapi.com=127.0.0.1:" + dropbox + ",sts.amazonaws.com=127.0.0.1:" + sts);
    }

    static MemoryContext context(String... inputs) throws RSBException {
        MemoryItem input = new MemoryItem();
        for (String s : inputs)
            input.appendAttr(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        MemoryContext ctx = new MemoryContext(input);
        ctx.setObject("connection", new Connection(""));
        return ctx;
    }

    static RSBItem run(RSBOperation op, MemoryContext ctx) throws RSBException {
        op.exec(ctx);
        assertEquals(1, ctx.getPushedItems().size());
        return ctx.getPushedItems().get(0);
    }

    @Test
    void boxUploadListDownloadDelete() throws Exception {
        String b = BoxServer.folder(BoxServer.folder("0", "a"), "b");
        byte[] data = "bytes \u00e9\u0000\u00ff".getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(dir.resolve("x y.txt"), data);
        RSBItem up = run(new FileUploadOperation(), context("FilePath=" + file, "ParentId=" + b, "accesstoken=tok", "Hash=" + sha1(data)));
        assertEquals("true", up.getAttr("Success"));
        assertEquals(sha1(data), up.getAttr("Hash"));
        assertNotNull(up.getAttr("VersionID"));
        MemoryContext stream = context("ParentId=" + b, "FileName=s.txt", "accesstoken=tok");
        stream.setObject("stream:Content", new ByteArrayInputStream(data));
        run(new FileUploadOperation(), stream);

        // listed through the path a/b, one entry per page, so every step pages by marker
        BoxServer.pageSize = 1;
        FileListing listing = new FileListing(context(), new MemoryItem());
        listing.getItem().setAttr("token", "tok");
        StorageSession session = new StorageSession(listing);
        BoxStorageProvider lister = new BoxStorageProvider(listing, session);
        ArrayList<String> names = new ArrayList<String>();
        for (Object e : lister.listFiles(new FileEntry(ConnectionType.BOX, "a/b", "b", false)))
            names.add(((FileEntry) e).getPath() + (((FileEntry) e).isFile() ? "" : "/"));
        assertEquals(java.util.List.of("a/b/x y.txt", "a/b/s.txt"), names);
        lister.download(new FileEntry(ConnectionType.BOX, "a/b/x y.txt", "x y.txt", true));
        assertArrayEquals(data, session.toByteArray());
        BoxServer.pageSize = 100;

        // the file's own name comes from the content-disposition
        Files.createDirectory(dir.resolve("dl"));
        run(new BoxFileDownloadOperation(), context("FileID=" + up.getAttr("ID"), "DownloadTo=" + dir.resolve("dl"), "accesstoken=tok"));
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("dl/x y.txt")));
        assertEquals(new String(data, StandardCharsets.UTF_8),
            run(new BoxFileDownloadOperation(), context("FileID=" + up.getAttr("ID"), "accesstoken=tok")).getAttr("FileData"));

        assertFalse(lister.delete(new FileEntry(ConnectionType.BOX, "a", "a", false)));
        assertTrue(lister.delete(new FileEntry(ConnectionType.BOX, "a/b/s.txt", "s.txt", true)));
        assertEquals(1, lister.listFiles(new FileEntry(ConnectionType.BOX, "a/b", "b", false)).size());
        assertEquals("The 'COPY' operation is not supported for this storage.",
            assertThrows(ProtectionException.class, () -> lister.copy(null, null)).getMessage());
    }

    @Test
    void boxMistakes() throws Exception {
        assertEquals("FileId is required.", assertThrows(RSBException.class,
            () -> new BoxFileDownloadOperation().exec(context("accesstoken=tok"))).getMessage());
        assertEquals("500", assertThrows(RSBException.class,
            () -> new FileUploadOperation().exec(context("FileName=a.txt", "accesstoken=tok"))).getCode());
        RSBException e = assertThrows(RSBException.class, () -> new BoxFileDownloadOperation().exec(context("FileID=999", "accesstoken=tok")));
        assertEquals("404", e.getCode());
        assertEquals("Not Found", e.getMessage());
    }

    @Test
    void dropboxUpload() throws Exception {
        MemoryContext ctx = context("Path=/docs", "FileName=\u00e4 \"q\".txt", "accesstoken=dtok");
        ctx.setObject("stream:content", new ByteArrayInputStream("hi".getBytes()));
        RSBItem meta = run(new UploadFileOperation(), ctx);
        assertEquals("/docs/\u00e4 \"q\".txt", meta.getAttr("path_display"));
        assertEquals("2", meta.getAttr("size"));
        assertEquals("true", meta.getAttr("Success"));

        MemoryContext again = context("Path=/docs/", "FileName=\u00e4 \"q\".txt", "accesstoken=dtok");
        again.setObject("stream:content", new ByteArrayInputStream("other".getBytes()));
        assertEquals("409", assertThrows(RSBException.class, () -> new UploadFileOperation().exec(again)).getCode());
        assertEquals("Execute Request", assertThrows(RSBException.class,
            () -> new UploadFileOperation().exec(context("FileName=a.txt", "accesstoken=dtok"))).getCode());
    }

    @Test
    void assumeRole() throws Exception {
        RSBItem row = run(new AssumeRoleOperation(), context("AccessKey=AKID", "SecretKey=s3cret", "Region=OREGON",
            "RoleArn=arn:aws:iam::123456789012:role/r", "_role_session_name=me@example.com", "Duration=900"));
        assertTrue(row.getAttr("AccessKeyId").startsWith("ASIA"));
        assertNotNull(row.getAttr("SessionToken"));
        long left = Instant.parse(row.getAttr("Expiration")).getEpochSecond() - Instant.now().getEpochSecond();
        assertTrue(left > 890 && left <= 900, "expires after the duration");
        assertEquals("403", assertThrows(RSBException.class, () -> new AssumeRoleOperation().exec(context("AccessKey=AKID",
            "SecretKey=wrong", "Region=us-east-1", "RoleArn=arn:aws:iam::123456789012:role/r"))).getCode());
    }

    @Test
    void sigV4MatchesTheAwsTestSuite() throws Exception {
        // aws-sig-v4-test-suite, get-vanilla
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("X-Amz-Date", "20150830T123600Z");
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, SignedHeaders=host;x-amz-date, "
            + "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31",
            AwsUtil.sign("service", "AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY",
                DateTimeValue.fromMillis(Instant.parse("2015-08-30T12:36:00Z").toEpochMilli(), false), "us-east-1", "GET",
                "https://example.amazonaws.com/", "", headers));
        assertEquals("a=1&b=%40%20x~&c=", AwsUtil.canonicalQuery("c&b=%40%20x~&a=1"));
        assertEquals("us-west-2", AwsUtil.resolveRegion("OREGON"));
        assertEquals("", AwsUtil.lookupRegion("OREGON"));
    }

    static String sha1(byte[] data) throws Exception {
        return new String(StringUtils.encodeBytes(java.security.MessageDigest.getInstance("SHA-1").digest(data), true));
    }
}
