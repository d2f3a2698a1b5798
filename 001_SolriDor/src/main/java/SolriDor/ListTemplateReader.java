package SolriDor;

import belvomex.RSBException;

/** Reads the lists of a site from the driver's metadata: one entry per list, its name in "name". */
public class ListTemplateReader {
    private final ResultMetadata lists;

    public ListTemplateReader(ResultMetadata lists) {
        this.lists = lists;
    }

    public boolean hasList(String list) throws RSBException {
        return indexOf(list) >= 0;
    }

    /** The list's setting (e.g. "internaltablename"), or null. */
    public String getValue(String list, String key) throws RSBException {
        int i = indexOf(list);
        return i < 0 ? null : lists.getAttr(i, key);
    }

    private int indexOf(String list) throws RSBException {
        for (int i = 0; i < lists.count(); i++)
            if (list.equalsIgnoreCase(lists.getValue(i)))
                return i;
        return -1;
    }
}
