package SolriDor;

import belvomex.MemoryContext;
import belvomex.RSBContext;

/** Settings shared by the readers. */
public class Constants {

    /** A fresh in-memory context, for readers used outside an operation. */
    public RSBContext getContext() {
        return new MemoryContext(null);
    }
}
