package SolriDor;

import belvomex.RSBException;

/** Lists a folder of Oracle Cloud Storage's S3-compatible API (the OracleNamespace setting names the tenancy's namespace), as AmazonS3Storage does. */
class OracleCloudStorage extends AmazonS3Storage {
    OracleCloudStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.ORACLE_CLOUD_STORAGE};
    }

    @Override
    protected String getServiceUrl(String region) throws RSBException {
        return "https://" + listing.getProperty("OracleNamespace") + ".compat.objectstorage." + region + ".oraclecloud.com";
    }
}
