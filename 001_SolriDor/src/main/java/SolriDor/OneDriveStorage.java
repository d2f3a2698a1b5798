package SolriDor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBException;

/**
 * Lists a OneDrive folder ("dir/sub") through Microsoft Graph: the children of the signed-in
 * user's drive item at the path, following @odata.nextLink; Bearer OAuthAccessToken.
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
        StringBuilder path = new StringBuilder();
        for (String segment : StringUtils.split(folder.getPath(), true, "/"))
            path.append(path.length() == 0 ? ":/" : "/").append(StringUtils.encodePath(segment));
        String url = DRIVE_URL + (path.length() == 0 ? "" : path + ":") + "/children";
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
}
