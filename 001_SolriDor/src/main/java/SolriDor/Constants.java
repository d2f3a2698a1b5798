package SolriDor;

import belvomex.MemoryContext;
import belvomex.RSBContext;

/** Product-wide settings. */
public class Constants {
    /** Template output is written as UTF-8. */
    public static boolean UTF8_OUTPUT = true;

    /** A fresh context for readers that make items outside an operation. */
    public RSBContext getContext() {
        return new MemoryContext(null);
    }
}
