package SolriDor;

import java.io.InputStream;

import belvomex.RSBException;

/**
 * The base of the back-ends that list and read (the calls the file driver makes on them): the
 * listing, its session that a download writes the file into, and a folder's entries; copy, move
 * and upload are refused, and download by a back-end that has none.
 */
abstract class ListingStorage implements FileLister {
    protected final FileListing listing;
    protected final StorageSession session;

    ListingStorage(FileListing listing, StorageSession session) {
        this.listing = listing;
        this.session = session;
    }

    public void download(FileEntry file) throws RSBException {
        throw new ProtectionException("The 'DOWNLOAD' operation is not supported for this storage.");
    }

    public void copy(FileEntry src, FileEntry dst) throws RSBException {
        throw new ProtectionException("The 'COPY' operation is not supported for this storage.");
    }

    public void move(FileEntry src, FileEntry dst) throws RSBException {
        throw new ProtectionException("The 'MOVE' operation is not supported for this storage.");
    }

    public void upload(FileEntry dst, InputStream in) throws RSBException {
        throw new ProtectionException("The 'UPLOAD' operation is not supported for this storage.");
    }

    public void cancel() {
        if (session != null)
            session.cancel();
    }

    public void close() {
        if (session != null)
            session.close();
    }

    /** The entry of a child of the folder: its path is the folder's path, "/", then the name. */
    protected FileEntry child(FileEntry folder, String name, boolean isFile, long modified) throws RSBException {
        String parent = folder.getPath().endsWith("/") ? folder.getPath() : folder.getPath() + "/";
        return new FileEntry(listing.getType(), parent + name, name, isFile, modified);
    }

    /** An RFC 3339 or RFC 1123 time in epoch milliseconds; -1 when there is none. */
    protected static long time(String text) {
        return StringUtils.isNullOrEmpty(text) ? -1L : DateTimeValue.parse(text).getTime();
    }

    /** A request to the URL with the listing's settings and the bearer token of its "OAuthAccessToken". */
    protected HttpRequestOptions withToken(String url) throws RSBException {
        HttpRequestOptions options = new HttpRequestOptions(listing.getItem());
        options.setUrl(url);
        options.setAuthorization("Bearer " + listing.getProperty("OAuthAccessToken"));
        return options;
    }

    /** An HTTP GET of the URL with the bearer token, as text. */
    protected String getWithToken(String url) throws RSBException {
        HttpRequestOptions options = withToken(url);
        options.setAccept("application/json");
        return new ResponseReader().read(new HttpTransfer(options), "GET");
    }

    /** Sends the request with the method; the reply body, the file's content, goes into the session. */
    protected void sendToSession(HttpRequestOptions options, String method) throws RSBException {
        HttpTransfer transfer = new HttpTransfer(options);
        transfer.setSession(session);
        transfer.execute(method);
    }

    /** "/a/b" of the path "a/b/", each segment URL-encoded; "" for the root. */
    protected static String encodeSegments(String path) {
        StringBuilder out = new StringBuilder();
        for (String segment : StringUtils.split(path, true, "/"))
            out.append('/').append(StringUtils.encodePath(segment));
        return out.toString();
    }
}
