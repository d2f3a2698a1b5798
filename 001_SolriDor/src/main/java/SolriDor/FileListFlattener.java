package SolriDor;

import belvomex.RSBException;

/** Lists a folder with all its sub-folders: the entries of every level come back in one list. */
public class FileListFlattener extends FileListerDecorator {
    private final FileListing listing;

    public FileListFlattener(FileLister inner, FileListing listing) {
        super(inner);
        this.listing = listing;
    }

    @Override
    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        FilteredFileList all = StorageUtils.createFileList(listing);
        for (Object o : inner.listFiles(folder)) {
            FileEntry e = (FileEntry) o;
            all.addFiltered(e);
            if (e.isDirectory())
                all.addAllFiltered(listFiles(e));
        }
        return all;
    }
}
