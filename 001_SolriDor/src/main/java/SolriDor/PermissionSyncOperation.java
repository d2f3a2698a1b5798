/*
 * Runs a permission query through an HttpClientSession and reshapes the items it returns. exec
 * configures the session from the context and may switch it to the platform HTTP client. It then
 * queries by username if given, else by groupname, else everything. processItem copies type,
 * hidden and basepermissions into their output names before pushing each item.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class PermissionSyncOperation implements RestOperation, RSBOperation {
	private HttpClientSession client;

	@Override
	public void exec(RSBContext ctx) throws RSBException {
		client = new HttpClientSession(this);
		ContextHelper.configure(ctx, client);

		if (StringUtils.usePlatformHttpClient()) {
			StringUtils.initPlatformHttpClient(ctx, null);
			client.config("UsePlatformHTTPClient=true");
		}

		try {
			client.setHandler(this);

			if (!StringUtils.isNullOrEmpty(ctx.getInput("username"))) {
				client.queryByUser(ctx.getInput("username"));
			} else if (!StringUtils.isNullOrEmpty(ctx.getInput("groupname"))) {
				client.queryByGroup(ctx.getInput("groupname"));
			} else {
				client.queryAll();
			}
		} catch (AuthenticationException ex) {
			ContextHelper.reportError(ctx, client, ex);
			ContextHelper.setErrorOutput(ctx, ex);
		} catch (RSBException ex) {
			ContextHelper.reportError(ctx, client, ex);
			throw ex;
		}

		ContextHelper.finish(ctx, client);
	}

	@Override
	public String info() {
		return "";
	}

	@Override
	public void processItem(RSBContext ctx) throws RSBException {
		RSBItem item = ctx.getOutputItem();
		item.setAttr("roletype", item.getAttr("type"));
		item.setAttr("ishidden", item.getAttr("hidden"));
		// "FullMask" in any letter case becomes -1; any other value is copied unchanged.
		item.setAttr("permissions", StringUtils.equalsIgnoreCase(item.getAttr("basepermissions"), "FullMask") ? "-1" : item
				.getAttr("basepermissions"));
		ctx.pushItem();
	}

}
