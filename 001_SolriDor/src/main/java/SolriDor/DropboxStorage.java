/*
 * Lists a folder by posting its path as JSON and following cursor pages until has_more is false,
 * adding each entry as a file or a folder with its server time. A download posts the path in a
 * header and hands the response to the session.
 */
package SolriDor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBException;

/** Lists a Dropbox folder ("/dir") with files/list_folder and its continuation, reads a file with files/download; Bearer OAuthAccessToken. */
class DropboxStorage extends ListingStorage {
    private static final String API_URL = "https://api.dropboxapi.com/2/files/list_folder";
    private static final String CONTENT_URL = "https://content.dropboxapi.com/2/files/download";

    DropboxStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.DROPBOX};
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        FilteredFileList result = StorageUtils.createFileList(listing);
        String url = API_URL;
        String body = pathArg(folder);
        JsonNode page;
        // The first request goes to list_folder with the path. Each later one goes to
        // list_folder/continue with the previous page's cursor, and the loop ends when a page has
        // no true has_more.
        do {
            HttpRequestOptions options = withToken(url);
            options.setContentType("application/json");
            HttpTransfer transfer = new HttpTransfer(options);
            transfer.setBody(body);
            try {
                page = new ObjectMapper().readTree(new ResponseReader().read(transfer, "POST"));
            } catch (java.io.IOException e) {
                throw new RSBException("Dropbox", ErrorMessages.getMessage(e));
            }
            for (JsonNode e : page.path("entries"))
                result.addFiltered(child(folder, e.path("name").asText(), e.path(".tag").asText().equals("file"), time(e.path("server_modified").asText(null))));
            url = API_URL + "/continue";
            body = "{\"cursor\": " + StringUtils.toJsonString(page.path("cursor").asText()) + "}";
        } while (page.path("has_more").asBoolean(false));
        return result;
    }

    /** The file's content from the content host's files/download, the path in Dropbox-API-Arg. */
    public void download(FileEntry file) throws RSBException {
        HttpRequestOptions options = withToken(CONTENT_URL);
        options.setHeader("Dropbox-API-Arg", pathArg(file));
        sendToSession(options, "POST");
    }

    /** {"path": "/dir"} of the entry: "/" in front, none at the end, "" the root. */
    private static String pathArg(FileEntry entry) {
        // Trailing slashes are removed, so "dir/" and "dir" give the same argument. "/" becomes
        // "", the root, and "a/b" becomes "/a/b".
        String path = entry.getPath().replaceAll("/+$", "");
        return "{\"path\": " + StringUtils.toJsonString(path.isEmpty() || path.startsWith("/") ? path : "/" + path) + "}";
    }
}
