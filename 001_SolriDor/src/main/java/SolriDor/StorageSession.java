package SolriDor;

import java.io.ByteArrayOutputStream;

/** The download sink of a storage back-end: the downloaded content is written here. */
public class StorageSession extends ByteArrayOutputStream {
    private ManagedFileLister lister;

    public StorageSession(FileListing listing) {
    }

    /** The lister that writes into this session. */
    public void register(ManagedFileLister lister) {
        this.lister = lister;
    }

    /** Drops what a cancelled download wrote. */
    public void cancel() {
        reset();
    }

    @Override
    public void close() {
    }
}
