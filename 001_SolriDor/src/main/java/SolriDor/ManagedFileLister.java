package SolriDor;

/** The outer layer of every lister the factory hands out; its session knows it (StorageSession.register). */
public class ManagedFileLister extends FileListerDecorator {
    public ManagedFileLister(FileLister inner, StorageSession session) {
        super(inner);
    }
}
