/*
 * Builds a list-item request for a SharePointClient from the operation's inputs, registers itself
 * as the result handler and calls deleteItems. With itemcount set, it adds that many items. Each
 * item gets one field per fieldname input, and the value comes from the matching input at the
 * item's index. Without itemcount, it adds a single item keyed by ID and, optionally, FileRef.
 * processItem turns each result into output. In multi-item mode it reports per-item success; in
 * single-item mode it fails on the first error text.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class ListItemUpdater implements RestOperation, RSBOperation
{
	/**
	 * Stays -1 in single-item mode; processItem uses it to decide between reporting errors per
	 * item and throwing.
	 */
	private int itemCount = -1;
	private RSBContext ctx;

	public void exec(RSBContext context) throws RSBException
	{
		ctx = context;
		SharePointClient request = new SharePointClient(this);
		int i;
		String input;

		ContextHelper.configure(context, request);

		if (StringUtils.usePlatformHttpClient())
		{
			StringUtils.initPlatformHttpClient(context, null);
			request.config("UsePlatformHTTPClient=true");
		}

		// Both inputs are required even in itemcount mode, where itemid is used only for the id
		// output.
		ContextHelper.requireInput("list", context);
		ContextHelper.requireInput("itemid", context);

		try
		{
			request.setList(context.getInput("list"));
			if (!StringUtils.isNullOrEmpty(context.getInput("continueonerror")))
				request.config("ContinueOnError=" + context.getInput("continueonerror"));

			if (!StringUtils.isNullOrEmpty(context.getInput("itemcount")))
			{
				itemCount = StringUtils.toInt(context.getInput("itemcount"));

				// For example, itemcount=2 with fieldname inputs "Title" and "Status" gives two
				// items with two fields each, and item 1 takes value index 1 of each input.
				for (i = 0; i < itemCount; i++)
				{
					request.addItem();
					// set the number of fields
					request.setFieldCount(i, context.getInputCount("fieldname"));
					// add fields
					for (int j = 0; j < request.getFieldCount(i); j++)
					{
						// Selects field slot j before its name and value are set.
						request.setFieldIndex(i, j);
						input = context.getInput("fieldname", j);
						request.setFieldName(i, input);
						// If the input item has an "attr_" prefixed attribute for the field, that
						// input supplies the value instead of the bare name.
						if (context.getInputItem().listAttrs("attr_" + input).length > 0)
							input = "attr_" + input;
						request.setFieldValue(i, context.getInput(input, i));
					}
				}
			}
			else
			{
				// single item identified by itemid
				request.addItem();
				// Index of the item just added.
				i = request.getItemCount() - 1;
				request.setFieldCount(i, 1);
				
				request.setFieldIndex(i, 0);
				request.setFieldName(i, "ID");
				request.setFieldValue(i, context.getInput("itemid"));
				if (!StringUtils.isNullOrEmpty(context.getInput("fileref")))
				{
					// The count is raised to 2 before slot 1 is selected for FileRef.
					request.setFieldCount(i, 2);
					request.setFieldIndex(i, 1);
					request.setFieldName(i, "FileRef");
					request.setFieldValue(i, context.getInput("fileref"));
				}
			}

			// register the result handler and indicate the xpath location of the response
			request.setHandler(this);
			request.setResultPath("/soap:Envelope/soap:Body/UpdateListItemsResponse/UpdateListItemsResult/Results/Result");

			request.deleteItems();
		}

		catch (AuthenticationException hfe)
		{
			// Error 909 in itemcount mode is only reported, so execution continues to finish;
			// every other authentication error is raised.
			ContextHelper.reportError(context, request, hfe);
			// with itemcount set, error 909 is not rethrown
			if (StringUtils.isNullOrEmpty(context.getInput("itemcount")) || hfe.getCode() != 909)
				ContextHelper.raise(context, hfe);
		}

		catch (RSBException ex)
		{
			// Other errors are reported and rethrown, so finish is skipped.
			ContextHelper.reportError(context, request, ex);
			throw ex;
		}

		ContextHelper.finish(context, request);
	}

	public String info()
	{
		return "";
	}

	public void processItem(RSBContext context) throws RSBException
	{
		RSBItem item = context.getOutputItem();

		if (itemCount > -1)
		{
			// items given by itemcount
			if (StringUtils.isNullOrEmpty(item.getAttr("errortext")))
				context.setOutput("Success", "true");
			else
			{
				context.setOutput("Success", "false");
				context.setOutput("ErrorMessage", item.getAttr("errortext"));
			}
		}
		else
		{
			// single item: fail on error
			if (!StringUtils.isNullOrEmpty(item.getAttr("errortext")))
				throw new RSBException("400", item.getAttr("errortext"));

			context.setOutput("@affectedrows", "1");
		}

		// The id output is the itemid input for every result, including in multi-item mode.
		context.setOutput("id", context.getInput("itemid"));
		// add result item
		context.pushItem();
	}
}
