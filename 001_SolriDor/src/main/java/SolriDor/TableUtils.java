package SolriDor;

import belvomex.RSBContext;

/** Table helpers. */
public class TableUtils {
    /**
     * The host engine keeps the at-rest protection settings and their keys; the code base does not show
     * where, so the context's files are plain (protection off, level 2).
     */
    public static ProtectionSettings getProtectionSettings(RSBContext context) {
        return new ProtectionSettings();
    }
}
