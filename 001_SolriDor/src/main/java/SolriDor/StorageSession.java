package SolriDor;

import java.io.ByteArrayOutputStream;

/** The download sink of a storage back-end: the downloaded content is written here. */
public class StorageSession extends ByteArrayOutputStream {
    public StorageSession(FileListing listing) {
    }

    /** Drops what a cancelled download wrote. */
    public void cancel() {
        reset();
    }

    @Override
    public void close() {
    }
}
