package SolriDor;

import belvomex.RSBException;

/**
 * Object stores have no folders, only keys: this layer drops the key of the listed folder itself and,
 * when detecting, turns a key ending in "/" into a folder.
 */
public class DirectoryDetector extends FileListerDecorator {
    private final FileListing listing;
    private final boolean detect;

    public DirectoryDetector(FileLister inner, FileListing listing) {
        this(inner, listing, true);
    }

    public DirectoryDetector(FileLister inner, FileListing listing, boolean detect) {
        super(inner);
        this.listing = listing;
        this.detect = detect;
    }

    @Override
    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        FilteredFileList result = StorageUtils.createFileList(listing);
        String self = folder.getPath().endsWith("/") ? folder.getPath() : folder.getPath() + "/";
        for (Object o : inner.listFiles(folder)) {
            FileEntry e = (FileEntry) o;
            if (e.getPath().equals(self) || e.getPath().equals(folder.getPath()))
                continue;
            if (detect && e.isFile() && e.getPath().endsWith("/")) {
                String path = e.getPath().substring(0, e.getPath().length() - 1);
                e = new FileEntry(listing.getType(), path, path.substring(path.lastIndexOf('/') + 1), false,
                        e.getModifiedTime(), e.getCreatedTime());
            }
            result.addFiltered(e);
        }
        return result;
    }
}
