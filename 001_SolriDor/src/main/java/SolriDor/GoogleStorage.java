package SolriDor;

import belvomex.RSBException;

/** A back-end of the factory that supports no type: its branch comes before GoogleCloudStorage's, which serves gs://, and no other ConnectionType names it. It lists nothing. */
class GoogleStorage extends ListingStorage {
    GoogleStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[0];
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        throw new ProtectionException("The 'LIST' operation is not supported for this storage.");
    }
}
