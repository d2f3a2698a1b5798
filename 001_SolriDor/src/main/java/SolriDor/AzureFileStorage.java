/*
 * Lists and downloads Azure Files content through AzureFileClient. Each call builds a client from
 * the entry path's first segment (the share) and AzureStorageAccount, passing
 * AzureSharedAccessSignature with any leading '?' removed. The rest of the path names the file or
 * directory. DecodeException from the client is rethrown as RSBException carrying its status code
 * as text.
 */
package SolriDor;

import belvomex.RSBException;

/**
 * Lists a folder of an Azure Files share ("share/dir") and downloads a file with AzureFileClient:
 * the account is AzureStorageAccount, the authorization the AzureSharedAccessSignature.
 */
class AzureFileStorage extends ListingStorage {
    AzureFileStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.AZURE_FILE};
    }

    /** The client of the share that the entry's path starts with. */
    private AzureFileClient client(FileEntry entry) throws RSBException {
        String share = StorageUtils.getPathPart(entry.getPath(), true);
        return new AzureFileClient("https://" + listing.getProperty("AzureStorageAccount") + ".file.core.windows.net/" + share,
            StringUtils.regexReplace(StringUtils.defaultIfEmpty(listing.getProperty("AzureSharedAccessSignature"), ""), "^\\?", ""));
    }

    public void download(FileEntry file) throws RSBException {
        try {
            client(file).getFile(StorageUtils.getPathPart(file.getPath(), false), session);
        } catch (DecodeException e) {
            throw new RSBException(String.valueOf(e.getCode()), e.getMessage());
        }
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        AzureFileClient client = client(folder);
        // The client resolves names against this directory, so listItems returns the folder's own
        // entries.
        client.changeDirectory(StorageUtils.getPathPart(folder.getPath(), false));
        FilteredFileList result = StorageUtils.createFileList(listing);
        try {
            for (String[] e : client.listItems())
                result.addFiltered(child(folder, e[0], e[1].equals("file"), -1L));
        } catch (DecodeException e) {
            throw new RSBException(String.valueOf(e.getCode()), e.getMessage());
        }
        return result;
    }
}
