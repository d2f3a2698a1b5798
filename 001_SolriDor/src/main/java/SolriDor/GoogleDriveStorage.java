package SolriDor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBException;

/**
 * Lists a Google Drive folder ("dir/sub"): walks from "root" to the folder by name, then lists
 * its children page by page (Drive API v3 files.list); reads a file found the same way; Bearer
 * OAuthAccessToken.
 */
class GoogleDriveStorage extends ListingStorage {
    private static final String FILES_URL = "https://www.googleapis.com/drive/v3/files";
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

    GoogleDriveStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.GOOGLE_DRIVE};
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        FilteredFileList result = StorageUtils.createFileList(listing);
        for (JsonNode f : children(find(folder.getPath(), true)))
            result.addFiltered(child(folder, f.path("name").asText(), !f.path("mimeType").asText().equals(FOLDER_TYPE), time(f.path("modifiedTime").asText(null))));
        return result;
    }

    /** The file's content: files.get of its id with alt=media. */
    public void download(FileEntry file) throws RSBException {
        sendToSession(withToken(FILES_URL + "/" + StringUtils.encodePath(find(file.getPath(), false)) + "?alt=media"), "GET");
    }

    /** The id of the folder, or of the file, at the path: walked from "root" by name. */
    private String find(String path, boolean folder) throws RSBException {
        String id = "root";
        String[] segments = StringUtils.split(path, true, "/");
        for (int i = 0; i < segments.length; i++) {
            String found = null;
            for (JsonNode f : children(id))
                if (f.path("name").asText().equals(segments[i]) && f.path("mimeType").asText().equals(FOLDER_TYPE) == (folder || i < segments.length - 1))
                    found = f.path("id").asText();
            if (found == null)
                throw new RSBException("404", "The " + (folder ? "folder " : "file ") + path + " was not found.");
            id = found;
        }
        return id;
    }

    /** Every file of the folder that is not in the trash, all pages. */
    private java.util.ArrayList<JsonNode> children(String id) throws RSBException {
        java.util.ArrayList<JsonNode> files = new java.util.ArrayList<JsonNode>();
        String token = null;
        do {
            String url = FILES_URL + "?q=" + StringUtils.urlEncode("'" + id.replace("'", "\\'") + "' in parents and trashed = false")
                + "&fields=" + StringUtils.urlEncode("nextPageToken,files(id,name,mimeType,modifiedTime)")
                + (token == null ? "" : "&pageToken=" + StringUtils.urlEncode(token));
            JsonNode page;
            try {
                page = new ObjectMapper().readTree(getWithToken(url));
            } catch (java.io.IOException e) {
                throw new RSBException("GoogleDrive", ErrorMessages.getMessage(e));
            }
            page.path("files").forEach(files::add);
            token = page.path("nextPageToken").asText(null);
        } while (token != null);
        return files;
    }
}
