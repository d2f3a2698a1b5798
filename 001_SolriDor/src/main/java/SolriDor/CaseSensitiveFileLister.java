package SolriDor;

import belvomex.RSBException;

/** For a storage that matches paths without regard to case: keeps only the entries under the folder as written. */
public class CaseSensitiveFileLister extends FileListerDecorator {
    private final FileListing listing;

    public CaseSensitiveFileLister(FileLister inner, StorageSession session, FileListing listing) {
        super(inner);
        this.listing = listing;
    }

    @Override
    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        FilteredFileList result = StorageUtils.createFileList(listing);
        for (Object o : inner.listFiles(folder))
            if (((FileEntry) o).getPath().startsWith(folder.getPath()))
                result.addFiltered((FileEntry) o);
        return result;
    }
}
