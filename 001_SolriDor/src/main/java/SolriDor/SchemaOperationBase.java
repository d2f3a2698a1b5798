package SolriDor;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * A driver operation on one parsed statement, which the driver hands over as context object
 * "Query"; the values the statement names (the key of a DELETE's WHERE) are in the input item.
 */
public abstract class SchemaOperationBase extends BaseFileOperation {
    protected SqlCommand request;

    @Override
    public void init(RSBContext ctx) throws RSBException {
        super.init(ctx);
        request = new SqlCommand((Context) ctx.getObject("Query"));
    }

    /**
     * Runs the user's schema of that name, which the host holds as context object "schema:<name>",
     * on this input, each row it pushes going to the callback. False when the host has none.
     */
    protected boolean executeSchema(String name, RSBCallback callback) throws RSBException {
        Object schema = output.getObject("schema:" + name);
        if (!(schema instanceof RSBOperation))
            return false;
        output.call((RSBOperation) schema, config, callback);
        return true;
    }
}
