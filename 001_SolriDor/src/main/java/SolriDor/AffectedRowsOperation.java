/*
 * Runs the item given by the required "name" input through an HttpClientSession configured from
 * the context, optionally switched to the platform HTTP client. It then emits one output row that
 * echoes the name. Authentication failures are reported and written as error output rather than
 * thrown. Other RSBExceptions are reported and rethrown, so no row is pushed in that case.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class AffectedRowsOperation implements RSBOperation
{
    private HttpClientSession session;

    public void exec(RSBContext context) throws RSBException
    {
        session = new HttpClientSession();
        ContextHelper.configure(context, session);

        if (StringUtils.usePlatformHttpClient())
        {
            StringUtils.initPlatformHttpClient(context, null);
            session.config("UsePlatformHTTPClient=true");
        }

        ContextHelper.requireInput("name", context);

        try
        {
            session.execute(context.getInput("name"));
        }
        catch (AuthenticationException e)
        {
            ContextHelper.reportError(context, session, e);
            ContextHelper.setErrorOutput(context, e);
        }
        catch (RSBException e)
        {
            ContextHelper.reportError(context, session, e);
            throw e;
        }
		// The count is fixed at 1, not read from the session. This is also reached after
		// setErrorOutput if that call returns.
		context.setOutput("@affectedrows", "1");
		context.setOutput("name", context.getInput("name"));
        // The row carries the two outputs set just above; the session is passed to finish only
        // after it has been pushed.
        context.pushItem();
        ContextHelper.finish(context, session);
    }

    public String info()
    {
        return "";
    }
}
