/*
 * Builds an operation that reruns a REST call with the original credentials. It copies the
 * context's input attributes into a new item, sets a flag on it, applies the context's stored
 * connection and executes it. Each newOperation call returns a new operation.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class RestOperationProvider implements OperationProvider {

  @Override
  public RSBOperation newOperation() {
    return new OriginalCredentialsOperation();
  }

  @Override
  public RSBOperation getOperation() {
    return null;
  }

  @Override
  public boolean accepts(DbConnection dbConnection) {
    // The cast requires a Connection; any other DbConnection type throws ClassCastException.
    return RestConnectionHelper.supports((Connection) dbConnection);
  }

  public static class OriginalCredentialsOperation implements RSBOperation {

    @Override
    public void exec(RSBContext ctx) throws RSBException {
      // The context must already hold a Connection under "connection", or the cast fails.
      Connection conn = (Connection) ctx.getObject("connection");
      RSBItem writeToItem = ctx.createItem();
      StringUtils.copyAttributes(ctx.getInputItem(), writeToItem, false);
      writeToItem.setAttr("UseOriginalCredentials", "true");

      ConnectionStringParser.applyConnection(writeToItem, conn);
      RestConnectionHelper.execute(ctx, conn, writeToItem);
    }

    @Override
    public String info() {
      return null;
    }
  }
}
