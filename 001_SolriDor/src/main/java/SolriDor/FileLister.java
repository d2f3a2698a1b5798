package SolriDor;

import java.io.InputStream;

import belvomex.RSBException;

/** A storage back-end: lists, downloads into its session, and changes files. */
public interface FileLister {
    void download(FileEntry file) throws RSBException;

    /** One level of the folder, filtered by the listing's rules. */
    FilteredFileList listFiles(FileEntry folder) throws RSBException;

    default boolean exists(FileEntry e) throws RSBException {
        throw new ProtectionException("The 'EXISTS' operation is not supported for this storage.");
    }

    default boolean delete(FileEntry e) throws RSBException {
        throw new ProtectionException("The 'DELETE' operation is not supported for this storage.");
    }

    void copy(FileEntry src, FileEntry dst) throws RSBException;

    void move(FileEntry src, FileEntry dst) throws RSBException;

    void upload(FileEntry dst, InputStream in) throws RSBException;

    /** Aborts the request in flight and cancels the session. */
    void cancel();

    /** Releases the request and the session. */
    void close();
}
