package SolriDor;

/** The layer through which a writable storage takes copy, move, upload and delete (all passed on). */
public class WritableFileLister extends FileListerDecorator {
    public WritableFileLister(FileLister inner, FileListing listing) {
        super(inner);
    }
}
