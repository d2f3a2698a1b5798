package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;

/** Table helpers. */
public class TableUtils {
    /**
     * The host engine keeps the at-rest protection settings and their keys; the code base does not show
     * where, so the context's files are plain (protection off, level 2).
     */
    public static ProtectionSettings getProtectionSettings(RSBContext context) {
        return new ProtectionSettings();
    }

    /**
     * The columns of a file table: those of its first file plus URI, as ReadOperation keeps them in the
     * query's StateStore; none before the first file is read.
     */
    public static Column[] getColumns(RSBContext context, String table) throws RSBException {
        StateStore store = (StateStore) context.getObject("StateStore");
        Column[] columns = store == null ? null : (Column[]) store.get("columns:" + table);
        return columns == null ? new Column[0] : columns;
    }
}
