/*
 * Creates a new item, copies the input item's attributes onto it with false passed to the copy,
 * and pushes it wrapped in an ItemResult.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

class ItemCopyOperation
    extends BaseOperation
{
    @Override
    public void exec(final RSBContext pContext)
        throws RSBException {
        final RSBItem item = pContext.createItem();
        StringUtils.copyAttributes(pContext.getInputItem(), item, false);
        pushItem(pContext, new ItemResult(item));
    }
}
