/*
 * Lists SharePoint role assignments for a web or a list through a RoleAssignmentReader configured
 * from the context. The operation acts as the reader's handler, and each item passed to
 * processItem gets a rolename attribute before being pushed. Authentication failures become error
 * output, and other RSBExceptions are reported and rethrown.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class RoleLookupOperation implements RestOperation, RSBOperation {

  private RoleAssignmentReader reader;

  public String info() {
    return "";
  }

  public void exec(RSBContext context) throws RSBException {
    String oName = context.getInput("objectName");
    String oType = context.getInput("objectType");

    // ObjectType must be web or list, ignoring case. An empty ObjectName is allowed for web but
    // rejected for list.
    if(!(StringUtils.equalsIgnoreCase("web", oType) || StringUtils.equalsIgnoreCase("list", oType)))
      throw new SqlStateException("07007", "SharePointException", "An ObjectType value must be one of web/list." );
    if(StringUtils.isNullOrEmpty(oName) && StringUtils.equalsIgnoreCase("list", oType))
      throw ErrorFactory.create("SharePointException", "An ObjectName must be specified when the ObjectType is list.");

    reader = new RoleAssignmentReader(this);

    ContextHelper.configure(context, reader);

    try
    {
      // The operation is registered as handler before findRoles starts.
      reader.setHandler(this);
      reader.findRoles(oName, oType);
    }
    catch (AuthenticationException e)
    {
      ContextHelper.reportError(context, reader, e);
      ContextHelper.setErrorOutput(context, e);
    }
    catch (RSBException e)
    {
      ContextHelper.reportError(context, reader, e);
      throw e;
    }
    ContextHelper.finish(context, reader);
  }

  public void processItem(RSBContext ctx) throws RSBException
  {
    RSBItem item = ctx.getOutputItem();
    // rolename takes userlogin, or groupname when userlogin is empty.
    item.setAttr("rolename", StringUtils.defaultIfEmpty(item.getAttr("userlogin"), item.getAttr("groupname")));
    ctx.pushItem();
  }
}
