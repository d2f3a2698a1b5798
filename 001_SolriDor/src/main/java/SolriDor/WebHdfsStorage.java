/*
 * Lists and reads HDFS through the WebHDFS REST API. Each request starts from createRequest with
 * the settings of the listing item, targets getServiceUrl plus the encoded path, and uses
 * errorPaths to turn a RemoteException reply into an error. listFiles reads LISTSTATUS_BATCH pages
 * and passes the last entry name of each page as startAfter of the next, stopping when
 * remainingEntries is zero; download sends an OPEN request through the session.
 */
package SolriDor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBException;

/**
 * Lists a folder of HDFS over WebHDFS: webhdfs://host:port/path (webhdfss:// over https) with
 * op=LISTSTATUS_BATCH, page after page; reads a file with op=OPEN.
 */
class WebHdfsStorage extends ListingStorage {
    WebHdfsStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.WEBHDFS, ConnectionType.WEBHDFSS};
    }

    /** The URL of the REST API root, before the path. */
    protected String getServiceUrl() throws RSBException {
        return listing.getBaseUri().replaceFirst("^webhdfss://", "https://").replaceFirst("^webhdfs://", "http://") + "/webhdfs/v1";
    }

    /** A request with the listing's settings. */
    protected HttpRequestOptions createRequest() throws RSBException {
        return new HttpRequestOptions(listing.getItem());
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        FilteredFileList result = StorageUtils.createFileList(listing);
        String path = encodeSegments(folder.getPath());
        String after = null;
        JsonNode page;
        do {
            HttpRequestOptions options = createRequest();
            // The root folder's empty path becomes /; startAfter is added only from the second
            // page on.
            options.setUrl(getServiceUrl() + (path.length() == 0 ? "/" : path) + "?op=LISTSTATUS_BATCH"
                + (after == null ? "" : "&startAfter=" + StringUtils.urlEncode(after)));
            options.setErrorPaths(errorPaths());
            try {
                page = new ObjectMapper().readTree(new ResponseReader().read(new HttpTransfer(options), "GET")).path("DirectoryListing");
            } catch (java.io.IOException e) {
                throw new RSBException("WebHDFS", ErrorMessages.getMessage(e));
            }
            for (JsonNode s : page.path("partialListing").path("FileStatuses").path("FileStatus")) {
                // After the loop, after holds the name of the last entry on the page, which the
                // next request sends as startAfter.
                after = s.path("pathSuffix").asText();
                // Entries of type FILE are files and all others are not; a missing
                // modificationTime gives -1.
                result.addFiltered(child(folder, after, s.path("type").asText().equals("FILE"), s.path("modificationTime").asLong(-1L)));
            }
        } while (page.path("remainingEntries").asLong(0) > 0);
        return result;
    }

    /** The file's content, op=OPEN (the name node's redirect to a data node followed). */
    public void download(FileEntry file) throws RSBException {
        HttpRequestOptions options = createRequest();
        options.setUrl(getServiceUrl() + encodeSegments(file.getPath()) + "?op=OPEN");
        options.setErrorPaths(errorPaths());
        sendToSession(options, "GET");
    }

    private static java.util.Hashtable<String, String[]> errorPaths() {
        java.util.Hashtable<String, String[]> paths = new java.util.Hashtable<String, String[]>();
        // These JSON paths select the message and the exception class name from the
        // RemoteException body that WebHDFS returns on failure.
        paths.put("errormessagepath", new String[] {"/json/RemoteException/message"});
        paths.put("errorcodepath", new String[] {"/json/RemoteException/exception"});
        return paths;
    }
}
