/*
 * Runs each cloud back-end the way the file driver reaches it: a FileListing built from a URI and
 * properties, the StorageProviderFactory's lister, listFiles from the base entry, then close.
 * start() launches local HTTP servers on free ports and points every public host name at them
 * through the HttpTransfer hosts property, so listers build their usual URLs but reach local
 * servers. The S3-style services and Azure Blob share two servers on fixed ports. list and read
 * reduce results to sorted paths or strings. Some tests shrink the servers' static page sizes to
 * force paging and set them back at the end, so later tests see the larger sizes.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.MemoryContext;
import belvomex.MemoryItem;
import belvomex.RSBException;
import belvomex.RSBItem;
import stubs.AzureFilesServer;
import stubs.DropboxServer;
import stubs.GcsServer;
import stubs.GoogleDriveServer;
import stubs.OneDriveServer;
import stubs.SharePointServer;
import stubs.WebHdfsServer;

/**
 * The cloud back-ends as the file driver reaches them (factory, listFiles, close) against their
 * servers: s3rver and azurite started by .ci/run on 20101 and 20100, the stand-ins here.
 */
class CloudStorageTest {
    /**
     * Shared key of the devstoreaccount1 account; azurite() signs every request with it, and the
     * denied test changes its characters so the signature no longer matches.
     */
    static final String AZURITE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    /**
     * One client for all setup requests; helpers below go through it rather than through the code
     * under test.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Ports of the local servers, filled by start() and used both in the hosts mapping and in
     * direct setup URLs.
     */
    static int gcs, files, webhdfs, drive, onedrive, dropbox;

    /**
     * Fresh per test; holds the local file uploaded to the share and the request log file.
     */
    @TempDir
    Path dir;

    /**
     * Runs once before all tests, so the hosts property and the seeded data are shared by every
     * test in the class.
     */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server address; the second
        // argument is the bearer token or signature each server accepts, and the WebHDFS server is
        // given null.
        gcs = GcsServer.start(0, "gtok").getAddress().getPort();
        files = AzureFilesServer.start(0, "sig1").getAddress().getPort();
        drive = GoogleDriveServer.start(0, "otok").getAddress().getPort();
        onedrive = OneDriveServer.start(0, "otok").getAddress().getPort();
        dropbox = DropboxServer.start(0, "otok").getAddress().getPort();
        webhdfs = WebHdfsServer.start(0, null).getAddress().getPort();
        String s3 = "127.0.0.1:20101";
        // Maps each public host to a local host:port, the blob entry also adding the account path,
        // and is set here before any test creates a lister; the S3-compatible hosts all go to the
        // one fixed S3 server.
        System.setProperty(HttpTransfer.HOSTS_PROPERTY, "storage.googleapis.com=127.0.0.1:" + gcs + ",acct.file.core.windows.net=127.0.0.1:" + files
            + ",www.googleapis.com=127.0.0.1:" + drive + ",graph.microsoft.com=127.0.0.1:" + onedrive + ",api.dropboxapi.com=127.0.0.1:" + dropbox
            + ",content.dropboxapi.com=127.0.0.1:" + dropbox + ",lake.azuredatalakestore.net=127.0.0.1:" + webhdfs
            + ",devstoreaccount1.blob.core.windows.net=127.0.0.1:20100/devstoreaccount1,s3.us-south.cloud-object-storage.appdomain.cloud=" + s3
            + ",s3.us-west-2.amazonaws.com=" + s3 + ",s3.eu-central-1.wasabisys.com=" + s3 + ",ns1.compat.objectstorage.us-ashburn-1.oraclecloud.com=" + s3);
        // one bucket on s3rver: 1001 objects under many/, so every listing of them takes two pages
        send("PUT", "http://" + s3 + "/bkt", new byte[0]);
        // The S3 server keeps its data between runs, so the 1001 objects are written only when
        // 1000.csv, the last one written, is missing; an interrupted seeding is therefore redone
        // in full.
        if (send("GET", "http://" + s3 + "/bkt/many/1000.csv", null) != 200)
            for (int i = 0; i <= 1000; i++)
                send("PUT", "http://" + s3 + "/bkt/many/" + String.format("%04d", i) + ".csv", "x".getBytes());
        // Lies at the bucket root, outside many/, which is why the whole bucket holds 1002 objects
        // and the custom S3 listing shows it beside the many/ folder.
        send("PUT", "http://" + s3 + "/bkt/top.csv", "t".getBytes());
        // Two objects v/a.csv and v/b.csv in bucket agg, each a CSV with header id and one row
        // holding its letter; the GCS aggregate test expects rows a and b from them.
        for (String f : new String[] {"a", "b"})
            send("POST", "http://127.0.0.1:" + gcs + "/upload/storage/v1/b/agg/o?uploadType=media&name=v/" + f + ".csv", ("id\n" + f + "\n").getBytes(), "Authorization", "Bearer gtok");
    }

    /**
     * Sends the request and gives only the status code, discarding the body.
     */
    static int send(String method, String url, byte[] body, String... headers) throws Exception {
        return HTTP.send(request(method, url, body, headers), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /**
     * A null body sends no body, an empty array an empty one.
     */
    static HttpRequest request(String method, String url, byte[] body, String... headers) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofByteArray(body));
        // Headers come as name, value pairs in order; an odd count would index past the array.
        for (int i = 0; i < headers.length; i += 2)
            b.header(headers[i], headers[i + 1]);
        return b.build();
    }

    /** Creates a Drive file from its metadata; gives its id. */
    static String drive(String meta) throws Exception {
        // The server answers the metadata POST with the new file's JSON.
        String reply = HTTP.send(request("POST", "http://127.0.0.1:" + drive + "/drive/v3/files", meta.getBytes(), "Authorization", "Bearer otok"),
            HttpResponse.BodyHandlers.ofString()).body();
        // The whole reply is replaced by the captured id; if no id field matches, the reply comes
        // back unchanged.
        return reply.replaceAll(".*\"id\":\"([^\"]*)\".*", "$1");
    }

    /**
     * Each property is "Name=value", split at the first '=', so values may themselves contain '=';
     * a property with no '=' makes substring throw.
     */
    static FileListing listing(String uri, String... props) throws RSBException {
        MemoryContext ctx = new MemoryContext(new MemoryItem());
        RSBItem item = ctx.createItem();
        item.setAttr("URI", uri);
        for (String p : props)
            item.setAttr(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        return new FileListing(ctx, item);
    }

    /** What FileTableOperation does with a folder URI: the factory's lister, listFiles, close; paths, folders with "/". */
    static List<String> list(String uri, String... props) throws RSBException {
        FileListing listing = listing(uri, props);
        FileLister lister = StorageProviderFactory.getInstance().createProvider(listing);
        ArrayList<String> paths = new ArrayList<String>();
        // Listing starts from an entry for the listing's base URI and path, as the driver does.
        for (Object o : lister.listFiles(new FileEntry(listing.getBaseUri(), listing.getPath())))
            paths.add(((FileEntry) o).getPath() + (((FileEntry) o).isFile() ? "" : "/"));
        lister.close();
        // Servers return entries in their own order; sorting makes the assertions order-free.
        java.util.Collections.sort(paths);
        return paths;
    }

    /** What ReadOperation does with a file URI: the factory's lister downloads it into its session. */
    static String read(String uri, String... props) throws RSBException {
        FileListing listing = listing(uri, props);
        // Goes through the read operation itself with the listing's context and item, then turns
        // the downloaded bytes into a String.
        return StringUtils.bytesToString(ReadOperation.readContent(listing.getContext(), listing.getItem(), uri));
    }

    @Test
    void readingGcsTakesTheTokenFromTheConnection() throws Exception {
        // The token and project come only from the connection string, not from the item.
        MemoryContext ctx = FileDriverTest.context("token=gtok;ProjectId=p1", "URI=gs://agg/v/");
        // Rows a and b are the two CSVs seeded in start().
        assertEquals(List.of("a", "b"), FileDriverTest.run(new AggregateOperation(), ctx, "id"));
    }

    @Test
    void gcsTableRowsHoldOnlyTheTableAttributes() throws Exception {
        MemoryContext ctx = FileDriverTest.context("token=gtok;ProjectId=p1", "URI=gs://agg/v/");
        new FileTableOperation().exec(ctx);
        // The first pushed row carries exactly these attributes in this order, with nothing from
        // the file contents.
        assertEquals(List.of("basetablename", "tablename", "baseschemaname", "basecatalogname", "tabletype", "ishidden", "other:uri"),
            List.of(ctx.getPushedItems().get(0).listAttrs()));
    }

    @Test
    void googleCloudStorageListDownloadExistsCopyUpload() throws Exception {
        // With two entries per page the three objects under dir/ need two pages; the size is set
        // back to 1000 at the end.
        GcsServer.pageSize = 2;
        FileListing listing = listing("gs://bkt/dir", "OAuthAccessToken=gtok", "token=gtok", "ProjectId=p1");
        StorageSession session = new StorageSession(listing);
        GoogleCloudStorage gcs = new GoogleCloudStorage(listing, session);
        // dirx/e.csv shares the text prefix "dir" but not "dir/", so the listing must leave it
        // out; each object's content is its own name.
        for (String name : new String[] {"dir/a.csv", "dir/sub/b.csv", "dir/c d.csv", "dirx/e.csv"})
            gcs.upload(new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, "bkt/" + name, name, true), new ByteArrayInputStream(name.getBytes()));
        // three of the four objects are under dir/, listed over two pages
        assertEquals(List.of("bkt/dir/a.csv", "bkt/dir/c d.csv", "bkt/dir/sub/b.csv"), list("gs://bkt/dir", "token=gtok", "ProjectId=p1"));

        // The download lands in the session, whose toString gives the content, here the object
        // name.
        gcs.download(new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, "bkt/dir/sub/b.csv", "b.csv", true));
        assertEquals("dir/sub/b.csv", session.toString());
        assertTrue(gcs.exists(new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, "bkt/dir/c d.csv", "c d.csv", true)));
        assertFalse(gcs.exists(new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, "bkt/dir/none.csv", "none.csv", true)));
        // Copies the folder entry dir into the root of bkt2, keeping nested paths, as the next
        // check on dir/sub/b.csv shows.
        gcs.copy(new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, "bkt/dir", "dir", false), new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, "bkt2/", "", false));
        assertTrue(gcs.exists(new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, "bkt2/dir/sub/b.csv", "b.csv", true)));
        // Move is refused before any argument is used, so nulls are enough.
        RSBException moved = assertThrows(RSBException.class, () -> gcs.move(null, null));
        assertEquals("The 'MOVE' operation is not supported for this storage.", moved.getMessage());
        // The server's error text for a wrong token comes through as the exception message.
        RSBException denied = assertThrows(RSBException.class, () -> list("gs://bkt/dir", "token=wrong", "ProjectId=p1"));
        assertEquals("Invalid Credentials", denied.getMessage());
        GcsServer.pageSize = 1000;
    }

    /**
     * Counts 1002 tables: 1001 under many/ and top.csv.
     */
    @Test
    void ibmObjectStorageListsEveryPage() throws Exception {
        // as the file driver's table catalogue runs it: each object a table and its hidden twin
        MemoryContext ctx = new MemoryContext(new MemoryItem());
        ctx.getInputItem().setAttr("URI", "ibmobjectstorage://bkt");
        // The connection string is stored in the context under "connection", where the table
        // operation reads the auth settings.
        ctx.setObject("connection", new Connection("AuthScheme=HMAC;AccessKey=S3RVER;SecretKey=S3RVER;Region=us-south"));
        new FileTableOperation().exec(ctx);
        ArrayList<String> tables = new ArrayList<String>();
        // Each object is pushed twice, once visible and once hidden, so only rows with IsHidden
        // "false" are counted.
        for (RSBItem row : ctx.getPushedItems())
            if ("false".equals(row.getAttr("IsHidden")))
                tables.add(row.getAttr("TableName"));
        assertEquals(1002, tables.size());
        assertTrue(tables.contains("many/1000.csv") && tables.contains("top.csv"));

        // Without AuthScheme the lister stops before any request; with AuthScheme but no key it
        // asks for the access key.
        RSBException none = assertThrows(RSBException.class, () -> list("ibmobjectstorage://bkt", "Region=us-south"));
        assertEquals("Please select an auth scheme in order to authenticate. Check documentation for more info.", none.getMessage());
        RSBException noKey = assertThrows(RSBException.class, () -> list("ibmobjectstorage://bkt", "Region=us-south", "AuthScheme=hmac"));
        assertEquals("An Access Key must be specified.", noKey.getMessage());
    }

    @Test
    void s3ServicesListThroughTheClientSettings() throws Exception {
        // usevirtualhosting=false keeps the bucket in the path, so the one local S3 host serves
        // it; 1001 entries prove both pages were read.
        List<String> s3 = list("s3://bkt/many", "AWSAccessKey=S3RVER", "AWSSecretKey=S3RVER", "AWSRegion=OREGON", "usevirtualhosting=false");
        assertEquals(1001, s3.size());
        // Zero-padded names sort in numeric order, so 0000 comes first.
        assertEquals("bkt/many/0000.csv", s3.get(0));
        assertEquals("t", read("s3://bkt/top.csv", "AWSAccessKey=S3RVER", "AWSSecretKey=S3RVER", "AWSRegion=OREGON", "usevirtualhosting=false"));
        // Wasabi and Oracle use the same local S3 server through their own host names; Oracle also
        // needs its namespace, which is part of its host.
        assertEquals(1001, list("wasabi://bkt/many", "AccessKey=S3RVER", "SecretKey=S3RVER", "Region=eu-central-1", "usevirtualhosting=false").size());
        assertEquals(1001, list("os://bkt/many", "AccessKey=S3RVER", "SecretKey=S3RVER", "Region=us-ashburn-1", "OracleNamespace=ns1", "usevirtualhosting=false").size());
        // a storage base URL makes s3:// a custom S3 service reached at that URL
        MemoryContext ctx = new MemoryContext(new MemoryItem());
        // The base URL is set on the connection and again on the item below.
        ctx.setObject("connection", new Connection("StorageBaseURL=http://127.0.0.1:20101"));
        FileListing custom = new FileListing(ctx, ctx.createItem());
        custom.getItem().setAttr("URI", "s3://bkt");
        for (String p : new String[] {"StorageBaseURL=http://127.0.0.1:20101", "AccessKey=S3RVER", "SecretKey=S3RVER", "usevirtualhosting=false"})
            custom.getItem().setAttr(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        assertEquals(ConnectionType.CUSTOM_S3_SERVICE, custom.getType());
        // its branch has no flattener: one level, the folder many/ and the object top.csv
        ArrayList<String> level = new ArrayList<String>();
        // Called directly, without the list helper, to see the single level this type returns.
        for (Object o : StorageProviderFactory.getInstance().createProvider(custom).listFiles(new FileEntry(custom.getBaseUri(), custom.getPath())))
            level.add(((FileEntry) o).getPath() + (((FileEntry) o).isFile() ? "" : "/"));
        java.util.Collections.sort(level);
        assertEquals(List.of("bkt/many/", "bkt/top.csv"), level);
        // the keys reach the client: an unknown access key is refused by the server
        RSBException refused = assertThrows(RSBException.class, () -> list("s3://bkt/many", "AWSAccessKey=NOBODY", "AWSSecretKey=x", "AWSRegion=OREGON", "usevirtualhosting=false"));
        assertTrue(refused.getMessage().contains("InvalidAccessKeyId"), refused.getMessage());
    }

    /**
     * Signs the request with the account key for the given method, URL and length; a non-null body
     * makes a block blob upload of that body, a null one a bodyless request of length 0.
     */
    static void azurite(String method, String path, String body) throws RSBException {
        HttpRequestOptions options = new HttpRequestOptions(new MemoryItem());
        if (body != null)
            options.setHeader("x-ms-blob-type", "BlockBlob");
        AzureBlobStorage.authorize(options, method, "https://devstoreaccount1.blob.core.windows.net/" + path, "devstoreaccount1", AZURITE_KEY, body == null ? 0 : body.length());
        HttpTransfer transfer = new HttpTransfer(options);
        transfer.setBody(body == null ? "" : body);
        try {
            new ResponseReader().execute(transfer, method);
        } catch (RSBException e) {
            // Creating the container again on a later run is not a failure; every other error is
            // rethrown.
            if (!e.getMessage().contains("ContainerAlreadyExists"))
                throw e;
        }
    }

    @Test
    void azureBlobAndDataLakeGen2OnAzurite() throws Exception {
        // Creates the container before the blobs are put into it.
        azurite("PUT", "cont?restype=container", null);
        for (String name : new String[] {"dir/a.csv", "dir/sub/b.csv", "dirx/c.csv"})
            azurite("PUT", "cont/" + name, name);
        String[] account = {"AzureStorageAccount=devstoreaccount1", "AzureAccessKey=" + AZURITE_KEY};
        // The blob listing is recursive and includes a folder entry for dir/sub/; dirx/c.csv is
        // outside the dir/ prefix.
        assertEquals(List.of("cont/dir/a.csv", "cont/dir/sub/", "cont/dir/sub/b.csv"), list("azureblob://cont/dir", account));
        // The Data Lake Gen2 listing gives paths starting with "/" and stops at one level, so
        // b.csv is absent.
        assertEquals(List.of("/dir/a.csv", "/dir/sub/"), list("abfs://cont@devstoreaccount1.dfs.core.windows.net/dir", account));
        assertEquals("dir/sub/b.csv", read("azureblob://cont/dir/sub/b.csv", account));
        // Every 'E' in the key becomes 'F', so the signature fails and the error code is the HTTP
        // status 403.
        RSBException denied = assertThrows(RSBException.class, () -> list("azureblob://cont/dir", "AzureStorageAccount=devstoreaccount1", "AzureAccessKey=" + AZURITE_KEY.replace('E', 'F')));
        assertEquals("403", denied.getCode());
    }

    @Test
    void azureFilesPathOperationsAndListing() throws Exception {
        // Works on the share with the signature as query string, without a leading '?'.
        PathOperations share = new PathOperations("https://acct.file.core.windows.net/share", "sv=2021&sig=sig1");
        // Paths with and without a leading "/" are both accepted.
        share.createFolder("/data");
        share.createFolder("data/in");
        Path local = Files.write(dir.resolve("a.csv"), "1,2".getBytes());
        // localFile is the source that uploadFile sends.
        share.localFile = local.toString();
        share.uploadFile("data/in/a.csv");
        share.createFile("data/empty.csv");
        // Here the signature property carries its leading '?'; the listing recurses into data/in.
        assertEquals(List.of("share/data/empty.csv", "share/data/in/", "share/data/in/a.csv"), list("azurefile://share/data", "AzureStorageAccount=acct", "AzureSharedAccessSignature=?sv=2021&sig=sig1"));

        // Creating "top" fails with code 604.
        assertEquals(604, assertThrows(DecodeException.class, () -> share.createFolder("top")).getCode());
        // Without overwrite a second upload to the same path is refused.
        DecodeException exists = assertThrows(DecodeException.class, () -> share.uploadFile("data/in/a.csv"));
        assertEquals("Item with the same name already exists.", exists.getMessage());
        // overwriting replaces the file with the new content; it makes no folder of its name
        Files.write(local, "3,4,5".getBytes());
        // With overwrite set the same upload replaces the content, read back through the driver.
        share.overwrite = true;
        share.uploadFile("data/in/a.csv");
        assertEquals("3,4,5", read("azurefile://share/data/in/a.csv", "AzureStorageAccount=acct", "AzureSharedAccessSignature=?sv=2021&sig=sig1"));
        // Each listItems entry is an array whose first element is the name and second the kind.
        share.changeDirectory("data/in");
        assertEquals("file", share.listItems().get(0)[1]);
        assertEquals(1, share.countItems(share.listItems()));
        // the mask's files go, the other file stays
        share.createFile("data/in/b.txt");
        // The preemptive timeout fails the test instead of letting a stuck deleteAll hang the run.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> share.deleteAll("data/in/*.csv"));
        assertEquals(0, share.countItems(share.listItems()));
        // countItems gives 0 while the list still holds b.txt, so the count is not simply the list
        // size.
        assertEquals("b.txt", share.listItems().get(0)[0]);
        // A wrong signature gives code 403.
        assertEquals(403, assertThrows(DecodeException.class, () -> new PathOperations("https://acct.file.core.windows.net/share", "sig=bad").createFolder("data/x")).getCode());
    }

    @Test
    void oauthDrivesAndWebHdfsListEveryPage() throws Exception {
        // Two entries per page forces every lister here to fetch several pages; each size is set
        // back at the end.
        GoogleDriveServer.pageSize = OneDriveServer.pageSize = DropboxServer.pageSize = WebHdfsServer.pageSize = 2;
        for (String name : new String[] {"data/a.csv", "data/b.csv", "data/sub/c.csv"}) {
            // The same three files go to OneDrive, Dropbox and WebHDFS; the WebHDFS upload sends
            // no token and its status is not checked.
            assertEquals(201, send("PUT", "http://127.0.0.1:" + onedrive + "/v1.0/me/drive/root:/" + name + ":/content", name.getBytes(), "Authorization", "Bearer otok"));
            assertEquals(200, send("POST", "http://127.0.0.1:" + dropbox + "/2/files/upload", name.getBytes(), "Authorization", "Bearer otok",
                "Content-Type", "application/octet-stream", "Dropbox-API-Arg", "{\"path\": \"/" + name + "\"}"));
            send("PUT", "http://127.0.0.1:" + webhdfs + "/webhdfs/v1/" + name + "?op=CREATE", name.getBytes());
        }
        // Drive has no paths: folders are created first and their ids used as parents, giving
        // data/sub/c.csv.
        String data = drive("{\"name\": \"data\", \"mimeType\": \"application/vnd.google-apps.folder\"}");
        String sub = drive("{\"name\": \"sub\", \"mimeType\": \"application/vnd.google-apps.folder\", \"parents\": [\"" + data + "\"]}");
        drive("{\"name\": \"a.csv\", \"parents\": [\"" + data + "\"]}");
        drive("{\"name\": \"b.csv\", \"parents\": [\"" + data + "\"]}");
        drive("{\"name\": \"c.csv\", \"parents\": [\"" + sub + "\"]}");

        // OneDrive and Drive list recursively with paths relative to the root.
        List<String> expected = List.of("data/a.csv", "data/b.csv", "data/sub/", "data/sub/c.csv");
        assertEquals(expected, list("onedrive://data", "OAuthAccessToken=otok"));
        assertEquals(expected, list("gdrive://data", "OAuthAccessToken=otok"));
        // Dropbox paths start with "/" and include the nested file.
        assertEquals(List.of("/data/a.csv", "/data/b.csv", "/data/sub/", "/data/sub/c.csv"), list("dropbox:///data", "OAuthAccessToken=otok"));
        // WebHDFS and Azure Data Lake list one level only, so c.csv is missing; the adl host is
        // mapped onto the WebHDFS server.
        assertEquals(List.of("/data/a.csv", "/data/b.csv", "/data/sub/"), list("webhdfs://127.0.0.1:" + webhdfs + "/data"));
        assertEquals(List.of("/data/a.csv", "/data/b.csv", "/data/sub/"), list("adl://lake.azuredatalakestore.net/data", "OAuthAccessToken=otok"));
        assertThrows(RSBException.class, () -> list("onedrive://data", "OAuthAccessToken=bad"));
        // A missing WebHDFS path gives this message.
        assertEquals("File /nothing does not exist.", assertThrows(RSBException.class, () -> list("webhdfs://127.0.0.1:" + webhdfs + "/nothing")).getMessage());
        GoogleDriveServer.pageSize = 100;
        OneDriveServer.pageSize = 200;
        DropboxServer.pageSize = 2000;
        WebHdfsServer.pageSize = 1000;
    }

    @Test
    void connectionSettingsReachTheClient() throws Exception {
        // The extension match ignores case; an unknown extension gets the generic binary type.
        assertEquals("image/jpeg", ConnectionSettingsApplier.contentTypeFor("a.Jpg", null));
        assertEquals("binary/octet-stream", ConnectionSettingsApplier.contentTypeFor("a.bin", null));
        // The second argument is a comma list of "extension=type"; an entry without '=' is passed
        // over, and "*" matches any extension.
        assertEquals("application/json", ConnectionSettingsApplier.contentTypeFor("a.json", "txt,.json=application/json"));
        assertEquals("text/x", ConnectionSettingsApplier.contentTypeFor("a.csv", ".json=application/json,*=text/x"));

        StorageClient client = new StorageClient();
        MemoryItem settings = new MemoryItem();
        settings.setAttr("firewall_server", "fw.example");
        settings.setAttr("firewall_type", "none");
        settings.setAttr("ServiceProvider", "255");
        settings.setAttr("url", "http://127.0.0.1:20101");
        settings.setAttr("securitytoken", "tok");
        // A firewall type of none leaves type 0 and no host; url and securitytoken become the
        // client's Url and SessionToken.
        ConnectionSettingsApplier.applyItemSettings(settings, client);
        // a firewall of another type is type 0: its host is not applied
        assertEquals(0, client.getFirewallType());
        assertNull(client.firewallHost);
        assertEquals("http://127.0.0.1:20101", client.config("Url"));
        assertEquals("tok", client.config("SessionToken"));
        MemoryItem noType = new MemoryItem();
        noType.setAttr("firewall_server", "fw.example");
        // A firewall host with no type set also leaves type 0.
        ConnectionSettingsApplier.applyItemSettings(noType, client);
        assertEquals(0, client.getFirewallType());
        MemoryContext ctx = new MemoryContext(new MemoryItem());
        ctx.getInputItem().setAttr("AccessPolicy", "PublicRead");
        ConnectionSettingsApplier.applyAccessPolicy(ctx, client);
        // PublicRead becomes policy 1; a name not recognised becomes 4.
        assertEquals(1, client.accessPolicy);
        ctx.getInputItem().setAttr("AccessPolicy", "other");
        ConnectionSettingsApplier.applyAccessPolicy(ctx, client);
        assertEquals(4, client.accessPolicy);
        // request and response lines go to the Logfile input, each direction can be hidden
        Path log = dir.resolve("s3.log");
        ctx.getInputItem().setAttr("Logfile", log.toString());
        // The attribute name is spelled as the code reads it; with it true, response lines are
        // left out of the log.
        ctx.getInputItem().setAttr("hidingreponse", "true");
        // Direction 0 is the request, 1 the response; only the request line is written, as "status
        // [method]: body".
        ConnectionSettingsApplier.logBytes(ctx, 0, 200, "GET", "bkt/a.csv".getBytes());
        ConnectionSettingsApplier.logBytes(ctx, 1, 200, "GET", "<ListBucketResult/>".getBytes());
        assertEquals(List.of("200 [GET]: bkt/a.csv"), Files.readAllLines(log));
    }

    /**
     * Posts a SOAP envelope to the site's Lists service with Basic credentials jo:pw and requires
     * status 200.
     */
    static void soap(String site, String body) throws Exception {
        assertEquals(200, send("POST", site + "/_vti_bin/Lists.asmx", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
            + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8), "Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("jo:pw".getBytes()),
            "Content-Type", "text/xml"));
    }

    @Test
    void sharePointLibraryFolderPageByPage() throws Exception {
        // A new SharePoint server on a free port, with its own empty site.
        String site = "http://127.0.0.1:" + SharePointServer.start(0, "jo:pw").getAddress().getPort();
        String ns = " xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"";
        soap(site, "<AddList" + ns + "><listName>Docs</listName><description></description><templateID>101</templateID></AddList>");
        // Item 0 is the folder sub (FSObjType 1), items 1 to 101 are files at the root, item 102
        // is in.csv inside /Docs/sub.
        StringBuilder batch = new StringBuilder("<Method ID=\"0\" Cmd=\"New\"><Field Name=\"FileLeafRef\">sub</Field><Field Name=\"FSObjType\">1</Field></Method>");
        for (int i = 1; i <= 101; i++)
            batch.append("<Method ID=\"").append(i).append("\" Cmd=\"New\"><Field Name=\"FileLeafRef\">").append(i).append(".csv</Field></Method>");
        batch.append("<Method ID=\"102\" Cmd=\"New\"><Field Name=\"FileLeafRef\">in.csv</Field><Field Name=\"FileDirRef\">/Docs/sub</Field></Method>");
        soap(site, "<UpdateListItems" + ns + "><listName>Docs</listName><updates><Batch OnError=\"Return\">" + batch + "</Batch></updates></UpdateListItems>");
        // 101 files and the folder over two pages of 100; in.csv is one level down
        List<String> paths = list("sp://Docs", "StorageBaseURL=" + site, "User=jo", "Password=pw");
        assertEquals(102, paths.size());
        assertTrue(paths.contains("Docs/sub/") && paths.contains("Docs/101.csv"));
        assertEquals(List.of("Docs/sub/in.csv"), list("sprest://Docs/sub", "StorageBaseURL=" + site, "User=jo", "Password=pw"));
        // A wrong password gives code 401.
        assertEquals("401", assertThrows(RSBException.class, () -> list("sp://Docs", "StorageBaseURL=" + site, "User=jo", "Password=no")).getCode());
    }

    @Test
    void oauthDrivesWebHdfsAndSharePointReadAFile() throws Exception {
        byte[] csv = "id\n7\n".getBytes();
        // The same CSV is put at in/r.csv on each back-end so one loop can read them all.
        assertEquals(201, send("PUT", "http://127.0.0.1:" + onedrive + "/v1.0/me/drive/root:/in/r.csv:/content", csv, "Authorization", "Bearer otok"));
        assertEquals(200, send("POST", "http://127.0.0.1:" + dropbox + "/2/files/upload", csv, "Authorization", "Bearer otok",
            "Content-Type", "application/octet-stream", "Dropbox-API-Arg", "{\"path\": \"/in/r.csv\"}"));
        assertEquals(201, send("PUT", "http://127.0.0.1:" + webhdfs + "/webhdfs/v1/in/r.csv?op=CREATE", csv));
        // The inner call creates the folder in; its id becomes the parent of r.csv.
        String id = drive("{\"name\": \"r.csv\", \"parents\": [\"" + drive("{\"name\": \"in\", \"mimeType\": \"application/vnd.google-apps.folder\"}") + "\"]}");
        // The Drive file starts with metadata only; its content is uploaded separately by id.
        assertEquals(200, send("PATCH", "http://127.0.0.1:" + drive + "/upload/drive/v3/files/" + id + "?uploadType=media", csv, "Authorization", "Bearer otok"));
        // Every URI is read with the same token, and each must give back the original bytes.
        for (String uri : new String[] {"onedrive://in/r.csv", "gdrive://in/r.csv", "dropbox:///in/r.csv", "webhdfs://127.0.0.1:" + webhdfs + "/in/r.csv", "adl://lake.azuredatalakestore.net/in/r.csv"})
            assertEquals("id\n7\n", read(uri, "OAuthAccessToken=otok"), uri);
        assertEquals("File /in/none.csv does not exist.", assertThrows(RSBException.class, () -> read("webhdfs://127.0.0.1:" + webhdfs + "/in/none.csv")).getMessage());

        // A second SharePoint server, independent of the one in the paging test.
        String site = "http://127.0.0.1:" + SharePointServer.start(0, "jo:pw").getAddress().getPort();
        soap(site, "<AddList xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>Docs</listName><description></description><templateID>101</templateID></AddList>");
        assertEquals(201, send("PUT", site + "/Docs/r.csv", csv, "Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("jo:pw".getBytes())));
        assertEquals("id\n7\n", read("sp://Docs/r.csv", "StorageBaseURL=" + site, "User=jo", "Password=pw"));
    }
}
