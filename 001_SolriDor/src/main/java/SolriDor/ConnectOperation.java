/*
 * Connects an HTTP client session named by the "name" input. exec configures the session, may
 * switch it to the platform HTTP client, checks that "name" is present, passes this object to the
 * session as its handler and connects. processItem echoes the name back as an output item.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class ConnectOperation
    implements RestOperation, RSBOperation {

  private HttpClientSession connector;

  @Override
  public void exec(RSBContext ctx)
      throws RSBException {

    connector = new HttpClientSession();
    ContextHelper.configure(ctx, connector);

    if (StringUtils.usePlatformHttpClient()) {
      StringUtils.initPlatformHttpClient(ctx, null);

      connector.config("UsePlatformHTTPClient=true");
    }
    // Checked after configuration but before any connection attempt.
    ContextHelper.requireInput("name", ctx);
    
    //Start the connection
    try {
      connector.setHandler(this);

      String name = ctx.getInput("name");
      connector.connect(name);
    }

    //Handle any errors
    catch (AuthenticationException ex) {
      ContextHelper.reportError(ctx, connector, ex);
      ContextHelper.setErrorOutput(ctx, ex);
    }
    catch (RSBException ex) {
      // Other failures are reported and rethrown, which skips finish.
      ContextHelper.reportError(ctx, connector, ex);
      throw ex;
    }

    ContextHelper.finish(ctx, connector);
  }

  // Return info about function
  @Override
  public String info() {
    return "";
  }

  @Override
  public void processItem(RSBContext ctx)
      throws RSBException {

    // Each item echoes the input name and reports one affected row.
    ctx.setOutput("name", ctx.getInput("name"));

    ctx.setOutput("@affectedrows", "1");
    ctx.pushItem();
  }
  
  
  
}
