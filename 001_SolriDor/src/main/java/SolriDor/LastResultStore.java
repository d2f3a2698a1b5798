package SolriDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belvomex.RSBItem;

/** The rows of the last result read from each table, by table name (without regard to case). */
public class LastResultStore {
    private final Map<String, List<RSBItem>> rows = new LinkedHashMap<String, List<RSBItem>>();

    public synchronized void put(String table, List<RSBItem> items) {
        rows.put(table.toLowerCase(), new ArrayList<RSBItem>(items));
    }

    /** The table's rows; null when none are stored. */
    public synchronized List<RSBItem> getRows(String table) {
        return rows.get(table.toLowerCase());
    }

    public synchronized List<RSBItem> getAllRows() {
        List<RSBItem> all = new ArrayList<RSBItem>();
        for (List<RSBItem> list : rows.values())
            all.addAll(list);
        return all;
    }
}
