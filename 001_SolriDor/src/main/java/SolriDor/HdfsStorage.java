package SolriDor;

import belvomex.RSBException;

/**
 * Lists a folder of the Hadoop-compatible Azure stores, which no earlier branch of the factory
 * serves: Data Lake Storage Gen1 (adl://account.azuredatalakestore.net/path) through its WebHDFS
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
            }.listFiles(folder);
        }
        return new AzureBlobStorage(listing, session) {
            @Override
            protected String getContainerPath(FileEntry f) {
                return base.substring(base.indexOf("://") + 3, base.indexOf('@')) + "/" + f.getPath().replaceAll("^/+", "");
            }
        }.listFiles(folder);
    }
}
