package SolriDor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import lombok.Getter;
import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Implements a IbmObjectStorage connection.
 *
 */
class IbmObjectStorage implements FileLister {

    enum AuthScheme {
        OAUTH,
        HMAC
    }

    private final FileListing settings;
    private final StorageSession callback;

    private final String region;
    private final String accessKey;
    private final String secretKey;
    private final RSBContext context;

    private HttpTransfer request;
    private final AuthScheme authScheme;

    /**
     * Initializes a new instance of the IbmObjectStorage class.
     *
     * @param settings The configuration settings.
     * @param callback The active download callback.
     */
    IbmObjectStorage(FileListing settings, StorageSession callback) throws RSBException {
        this.callback = callback;
        this.settings = settings;
        this.context = settings.getContext();

        this.accessKey = this.settings.getProperty("AccessKey");
        this.secretKey = this.settings.getProperty("SecretKey");
        this.region = this.settings.getProperty("Region");
        // This must stay after the field assignments because it reads region, accessKey and
        // secretKey. An invalid configuration fails here, before any request is made.
        this.authScheme = resolveAuthScheme();
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[]{ConnectionType.IBM_OBJECT_STORAGE};
    }

    /**
     * Creates a HTTP-Request object and requests a given file from storage.
     * The response is passed to the download callback, if one was given.
     *
     * @param fileEntry The entry describing the file to request.
     */
    @Override
    public void download(FileEntry fileEntry) throws RSBException {
        String bucket = StorageUtils.getPathPart(fileEntry.getFullPath(), true);

        // A path that yields no bucket sends no request and returns quietly.
        if (bucket == null) return;

        String fileKey = StorageUtils.getPathPart(fileEntry.getFullPath(), false);
        String requestUrl = IbmRequestHelper.buildUrl(this.region, bucket, fileKey, "");

        this.sendRequest(this.authScheme, requestUrl, this.callback);
    }

    /**
     * Lists objects and folders that match a given pattern. (Prefix)
     *
     * @param fileEntry The folder path that describes the search prefix and delimiter.
     * @return Returns a list containing matching objects.
     */
    @Override
    public FilteredFileList listFiles(FileEntry fileEntry) throws RSBException {
        String prefix = fileEntry.getPath();

        // One item is reused for every page. Its url is replaced on each pass.
        RSBItem writeToItem = this.context.createItem();
        StringUtils.copyAttributes(this.settings.getItem(), writeToItem, false);

        FilteredFileList collector = StorageUtils.createFileList(this.settings);
        ListCallback callback = new ListCallback(collector, prefix);

        String next = null;

        // Keep requesting pages while the listing returns a continuation token
        do {
            ArrayList<QueryParameter> params = new ArrayList();

            // Selects version 2 of the S3-style object listing, which pages with
            // continuation-token.
            params.add(new QueryParameter("list-type", "2"));

            if (!StringUtils.isNullOrEmpty(next)) {
                params.add(new QueryParameter("continuation-token", next));
            }

            writeToItem.setAttr("url", IbmRequestHelper.buildUrl(this.region, prefix, "", StorageUtils.toQueryString(params)));
            writeToItem.setAttr("disablePageProvider", "true");

            // Credentials are put on the item only for HMAC. OAUTH listing adds nothing here.
            if (this.authScheme.equals(AuthScheme.HMAC)) {
                writeToItem.setAttr("AccessKey",        this.accessKey);
                writeToItem.setAttr("SecretKey",        this.secretKey);
                writeToItem.setAttr("Region",           this.region);
            }

            this.context.call(new ListObjectsOperation(), writeToItem, callback);
            next = callback.getNextToken();
        } while (!StringUtils.isNullOrEmpty(next));

        return callback.getCollector();
    }

    /**
     * Cancel a pending request, if there is any.
     */
    @Override
    public void cancel() {
        // Either field may be null. request stays null until the first sendRequest.
        if (this.callback != null) { this.callback.cancel(); }
        if (this.request != null) { this.request.abort(); }
    }

    /**
     * Deleting is not supported by this storage; always throws.
     *
     * @param fileEntry The entry describing the file to delete.
     * @return Never returns normally.
     */
    @Override
    public boolean delete(FileEntry fileEntry) throws RSBException {
        throw new ProtectionException("The 'DELETE' operation is not supported for this storage.");
    }

    /**
     * Copying is not supported by this storage; always throws.
     *
     * @param fileEntry The entry describing the file to copy.
     * @param dst       The target destination for the copied file.
     */
    @Override
    public void copy(FileEntry fileEntry, FileEntry dst) throws RSBException {
        throw new ProtectionException("The 'COPY' operation is not supported for this storage.");
    }

    /**
     * Moving is not supported by this storage; always throws.
     *
     * @param fileEntry The entry describing the file to move.
     * @param dst       The target destination for the moved file.
     */
    @Override
    public void move(FileEntry fileEntry, FileEntry dst) throws RSBException {
        throw new ProtectionException("The 'MOVE' operation is not supported for this storage.");
    }

    /**
     * Uploading is not supported by this storage; always throws.
     *
     * @param fileEntry The entry describing the file to upload.
     * @param stream The file stream to upload.
     */
    @Override
    public void upload(FileEntry fileEntry, InputStream stream) throws RSBException {
        throw new ProtectionException("The 'UPLOAD' operation is not supported for this storage.");
    }

    /**
     * Closes the connection and releases all resources associated with it.
     */
    @Override
    public void close() {
        if (this.callback != null) { this.callback.close(); }
        if (this.request != null) { this.request.close(); }
    }

    /**
     * Sends a request using the currently authenticated IbmObjectStorage connection.
     *
     * @param authScheme The authentication scheme used to authenticate this request.
     * @param requestUrl The url that the rest-request should be send to.
     * @param callback The download callback to write to, or null.
     */
    private void sendRequest(AuthScheme authScheme, String requestUrl, StorageSession callback) throws RSBException {
        HttpRequestOptions rest = new HttpRequestOptions(this.settings.getItem());
        rest.setContentType("application/json");

        // The request reads the error message and code from these JSON paths of an error response.
        Hashtable<String,String[]> errorPaths = new Hashtable();
        errorPaths.put("errormessagepath", new String[]{"/json/message"});
        errorPaths.put("errorcodepath", new String[]{"/json/code"});
        rest.setErrorPaths(errorPaths);

        rest.setUrl(requestUrl);

        // authScheme is never null here, because the constructor throws unless one of the two
        // schemes resolves.
        if (authScheme.equals(AuthScheme.HMAC)) {
            IbmRequestHelper.signRequest(rest, requestUrl, this.accessKey, this.secretKey, this.region);
        }
        else if (authScheme.equals(AuthScheme.OAUTH)) {
            rest.setAuthorization("Bearer " + this.settings.getProperty("token"));
        }

        // The client is kept in a field so cancel() and close() can reach it.
        this.request = new HttpTransfer(rest);

        try {
            if (callback != null) {
                request.setSession(callback);
            }

            // The client is closed even when execute throws. The field still holds it afterwards.
            request.execute("GET");
        }
        finally { this.request.close(); }
    }

    /**
     * Resolves the Authorization-Scheme to use, for authenticating the specified bucket. The scheme must be set
     * explicitly in the settings. If no scheme is set, or any required auth values are missing, an exception is thrown.
     *
     * @return AuthScheme
     */
    private AuthScheme resolveAuthScheme() throws RSBException {
        // Region is required for both schemes, so it is checked before the scheme.
        if (StringUtils.isNullOrEmpty(this.region)) {
            throw new RSBException("500", "A region could not be resolved for this bucket.");
        }

        // The match ignores case, so "oauth" also selects OAUTH. The token comes from secrets, the
        // keys from settings.
        if (StringUtils.equalsIgnoreCase(this.settings.getProperty("authscheme"), "OAUTH")) {
            if (StringUtils.isNullOrEmpty(this.settings.getProperty("token")))
                throw new RSBException("500", "Access Token is null.");
            return AuthScheme.OAUTH;
        }

        if (StringUtils.equalsIgnoreCase(this.settings.getProperty("authscheme"), "HMAC")) {
            if (StringUtils.isNullOrEmpty(this.accessKey))
                throw ErrorFactory.create("500", "An Access Key must be specified.");

            if (StringUtils.isNullOrEmpty(this.secretKey))
                throw ErrorFactory.create("500", "A Secret Key must be specified.");

            return AuthScheme.HMAC;
        }

        // Reached when authscheme is missing or matches neither name.
        throw new RSBException("500", "Please select an auth scheme in order to authenticate. Check documentation for more info.");
    }

    class ListCallback implements RSBCallback {

        private final String path;
        @Getter
        private final FilteredFileList collector;

        @Getter
        private String nextToken;

        public ListCallback(FilteredFileList collector, String path) {
            this.collector = collector;
            this.path = path;
        }

        @Override
        public void fireItem(RSBItem sourceItem) throws RSBException {
            // modified stays -1 when lastmodified is absent or cannot be parsed. Parse errors are
            // swallowed.
            long modified = -1L;

            try {
                modified = DateTimeValue.parse(sourceItem.getAttr("lastmodified")).getTime();
            }
            catch (Exception ex) {}

            // The full path joins the listing path and the key. For example, path "docs" and key
            // "a.txt" give "docs/a.txt".
            FileEntry entry = new FileEntry(
                    ConnectionType.IBM_OBJECT_STORAGE, this.path + "/" +  sourceItem.getAttr("key"), sourceItem.getAttr("key"), true, modified);
            // Every item of a page carries the next page's token; the last page's items carry none.
            this.nextToken = sourceItem.getAttr("rows@next");
            this.collector.add(entry);
        }
    }
}
