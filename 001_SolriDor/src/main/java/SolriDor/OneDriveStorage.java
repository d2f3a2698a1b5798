package SolriDor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBException;

/**
 * Lists a OneDrive folder ("dir/sub") through Microsoft Graph: the children of the signed-in
 * user's drive item at the path, following @odata.nextLink, and reads a file's content;
 * Bearer OAuthAccessToken.
 */
class OneDriveStorage extends ListingStorage {
    private static final String DRIVE_URL = "https://graph.microsoft.com/v1.0/me/drive/root";

    OneDriveStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.ONE_DRIVE};
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        FilteredFileList result = StorageUtils.createFileList(listing);
        String url = itemUrl(folder) + "/children";
        while (url != null) {
            JsonNode page;
            try {
                page = new ObjectMapper().readTree(getWithToken(url));
            } catch (java.io.IOException e) {
                throw new RSBException("OneDrive", ErrorMessages.getMessage(e));
            }
            for (JsonNode e : page.path("value"))
                result.addFiltered(child(folder, e.path("name").asText(), !e.has("folder"), time(e.path("lastModifiedDateTime").asText(null))));
            url = page.path("@odata.nextLink").asText(null);
        }
        return result;
    }

    /** The file's content, GET of the item's /content. */
    public void download(FileEntry file) throws RSBException {
        sendToSession(withToken(itemUrl(file) + "/content"), "GET");
    }

    /** The URL of the drive item at the entry's path ("root" itself for the root). */
    private static String itemUrl(FileEntry entry) {
        String path = encodeSegments(entry.getPath());
        return DRIVE_URL + (path.isEmpty() ? "" : ":" + path + ":");
    }
}
