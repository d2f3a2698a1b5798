package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/** Deletes the list named by the input "list": the undo of a list creation that failed later on. */
public class RollbackOperation implements RSBOperation
{
    public void exec(RSBContext context) throws RSBException
    {
        ListBuilder builder = new ListBuilder(this);
        ContextHelper.configure(context, builder);
        builder.deleteList(context.getInput("list"));
    }

    public String info()
    {
        return "";
    }
}
