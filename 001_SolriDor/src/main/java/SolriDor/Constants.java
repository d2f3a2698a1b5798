package SolriDor;

import belvomex.MemoryContext;
import belvomex.RSBContext;

/** Settings shared by the readers. */
public class Constants {
    /** Template output is written as UTF-8. */
    public static boolean UTF8_OUTPUT = true;

    /** A fresh in-memory context, for readers used outside an operation. */
    public RSBContext getContext() {
        return new MemoryContext(null);
    }
}
