package SolriDor;

import belvomex.RSBException;

/** A back-end of the factory that supports no type: no ConnectionType names an Ignite store. It lists nothing. */
class IgniteStorage extends ListingStorage {
    IgniteStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[0];
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        throw new ProtectionException("The 'LIST' operation is not supported for this storage.");
    }
}
