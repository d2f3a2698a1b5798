package SolriDor;

import java.io.InputStream;

import belvomex.RSBException;

/**
 * The base of the back-ends that only list (the one call the file driver makes on them): the
 * listing, its session, and a folder's entries; download, copy, move and upload are refused.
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

    /** An HTTP GET of the URL with the bearer token of the listing's "OAuthAccessToken", as text. */
    protected String getWithToken(String url) throws RSBException {
        HttpRequestOptions options = new HttpRequestOptions(listing.getItem());
        options.setUrl(url);
        options.setAuthorization("Bearer " + listing.getProperty("OAuthAccessToken"));
        options.setAccept("application/json");
        return new ResponseReader().read(new HttpTransfer(options), "GET");
    }
}
