package SolriDor;

import belvomex.RSBException;

/** Lists a folder of a custom S3-compatible service at StorageBaseURL (or CustomURL), as AmazonS3Storage does. */
class S3CompatibleStorage extends AmazonS3Storage {
    S3CompatibleStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.CUSTOM_S3_SERVICE};
    }

    @Override
    protected String getServiceUrl(String region) throws RSBException {
        return StringUtils.defaultIfEmpty(listing.getProperty("StorageBaseURL"), listing.getProperty("CustomURL"));
    }
}
