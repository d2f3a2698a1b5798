package SolriDor;

import java.util.ArrayList;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** The per-row callback of the readers and components: one call per row, its fields in the output item. */
public interface RestOperation {
    void processItem(RSBContext ctx) throws RSBException;

    default void processItems(ArrayList<RSBItem> items) { }
}
