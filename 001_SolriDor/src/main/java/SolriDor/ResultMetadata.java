package SolriDor;

import java.util.Vector;

import belvomex.RSBException;
import belvomex.RSBItem;

/** The columns of a result: one item per column, its name in "name" and its settings as attributes. */
public class ResultMetadata {
    private final Vector<RSBItem> columns = new Vector<RSBItem>();

    public int count() {
        return columns.size();
    }

    public String getAttr(int column, String name) throws RSBException {
        return columns.get(column).getAttr(name);
    }

    public String getValue(int column) throws RSBException {
        return columns.get(column).getAttr("name");
    }
}
