/*
 * Forwards every FileLister call to the wrapped lister, so a subclass overrides only what it
 * changes, as FileListFlattener does with listFiles. exists and delete go to the inner lister's
 * own versions, which may be the interface defaults that refuse them.
 */
package SolriDor;

import java.io.InputStream;

import belvomex.RSBException;

/** A layer over another FileLister; every call goes to the inner lister unless a subclass changes it. */
public class FileListerDecorator implements FileLister {
    protected final FileLister inner;

    public FileListerDecorator(FileLister inner) {
        this.inner = inner;
    }

    public void download(FileEntry file) throws RSBException {
        inner.download(file);
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        return inner.listFiles(folder);
    }

    public boolean exists(FileEntry e) throws RSBException {
        return inner.exists(e);
    }

    public boolean delete(FileEntry e) throws RSBException {
        return inner.delete(e);
    }

    public void copy(FileEntry src, FileEntry dst) throws RSBException {
        inner.copy(src, dst);
    }

    public void move(FileEntry src, FileEntry dst) throws RSBException {
        inner.move(src, dst);
    }

    public void upload(FileEntry dst, InputStream in) throws RSBException {
        inner.upload(dst, in);
    }

    /**
     * cancel and close pass through as well, so releasing the decorator releases the inner
     * lister's request and session.
     */
    public void cancel() {
        inner.cancel();
    }

    public void close() {
        inner.close();
    }
}
