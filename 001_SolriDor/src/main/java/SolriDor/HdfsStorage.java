package SolriDor;

import belvomex.RSBException;

/**
 * Lists a folder and reads a file of the Hadoop-compatible Azure stores, which no earlier branch
 * of the factory serves: Data Lake Storage Gen1 (adl://account.azuredatalakestore.net/path) through its WebHDFS
 * API with the Bearer OAuthAccessToken, and Gen2 (abfs[s]://filesystem@account.dfs.core.windows.net/path)
 * through the Blob service of the same account, the file system being the container.
 */
class HdfsStorage extends ListingStorage {
    HdfsStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.ADL, ConnectionType.ABFS, ConnectionType.ABFSS};
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        return store().listFiles(folder);
    }

    public void download(FileEntry file) throws RSBException {
        store().download(file);
    }

    /** The back-end of the store: WebHDFS for Gen1, the Blob service for Gen2. */
    private ListingStorage store() throws RSBException {
        final String base = listing.getBaseUri();
        if (listing.getType() == ConnectionType.ADL) {
            return new WebHdfsStorage(listing, session) {
                @Override
                protected String getServiceUrl() {
                    return base.replaceFirst("^adl://", "https://") + "/webhdfs/v1";
                }

                @Override
                protected HttpRequestOptions createRequest() throws RSBException {
                    HttpRequestOptions options = super.createRequest();
                    options.setAuthorization("Bearer " + listing.getProperty("OAuthAccessToken"));
                    return options;
                }
            };
        }
        return new AzureBlobStorage(listing, session) {
            @Override
            protected String getContainerPath(FileEntry f) {
                return base.substring(base.indexOf("://") + 3, base.indexOf('@')) + "/" + f.getPath().replaceAll("^/+", "");
            }
        };
    }
}
