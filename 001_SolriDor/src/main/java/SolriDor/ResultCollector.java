package SolriDor;

import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** Keeps a copy of each row a reader hands it. */
public class ResultCollector implements RestOperation {
    private final Vector<RSBItem> items = new Vector<RSBItem>();

    public void processItem(RSBContext ctx) throws RSBException {
        RSBItem copy = ctx.createItem();
        copy.copyFrom(ctx.getOutputItem());
        items.add(copy);
    }

    public Vector getItems() {
        return items;
    }
}
