package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * Connects a named connection through an HttpClientSession and reports the name as the result.
 */
public class ConnectOperation
    implements RestOperation, RSBOperation {

  private HttpClientSession connector;

  @Override
  public void exec(RSBContext ctx)
      throws RSBException {

    connector = new HttpClientSession();
    OperationSupport.configure(ctx, connector);

    // The platform HTTP client option is applied before connect so that the connection uses it.
    if (StringUtils.preferPlatformHttpClient()) {
      StringUtils.applyPlatformDefaults(ctx, (String[])null);

      connector.setOption("UsePlatformHTTPClient=true");
    }
    // "name" must be present before any connect attempt.
    OperationSupport.requireInput("name", ctx);
    
    //Start the connection
    try {
      connector.setOperation(this);

      String name = (String) ctx.getInput("name");
      connector.connect(name);
    }

    //Handle any errors
    catch (AuthenticationException ex) {
      OperationSupport.reportError(ctx, connector, ex);
      OperationSupport.writeError(ctx, ex);
    }
    catch (RSBException ex) {
      OperationSupport.reportError(ctx, connector, ex);
      throw ex;
    }

    OperationSupport.complete(ctx, connector);
  }

  // Return info about function
  @Override
  public String info() {
    return "";
  }

  @Override
  public void writeResult(RSBContext ctx)
      throws RSBException {

    ctx.setOutput("name", ctx.getInput("name"));

    // A successful connect always reports one affected row.
    ctx.setOutput("@affectedrows", "1");
    ctx.pushItem();
  }
  
  
  
}
