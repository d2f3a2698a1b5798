package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/** An operation that pushes its results as items. */
abstract class BaseOperation implements RSBOperation {

    public String info() {
        return null;
    }

    /** Pushes the result's item as the output item. */
    protected void pushItem(RSBContext context, ItemResult result) throws RSBException {
        context.getOutputItem().copyFrom(result.item);
        context.pushItem();
    }
}
