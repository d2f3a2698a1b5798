package SolriDor;

import belvomex.RSBException;

/** Lists a folder of Wasabi, as AmazonS3Storage does. */
class WasabiStorage extends AmazonS3Storage {
    WasabiStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.WASABI};
    }

    @Override
    protected String getServiceUrl(String region) throws RSBException {
        return "https://s3." + region + ".wasabisys.com";
    }
}
