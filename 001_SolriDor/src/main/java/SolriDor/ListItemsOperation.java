/*
 * Builds a ListItemsRequest from the context inputs, runs it with this object as its handler, and
 * afterwards extends the key index captured from the first returned item. exec stores the context
 * and row limit before execute. During execute, processItem fills m_name2Ordinal, and the
 * internal-name pass that follows execute depends on that map.
 */
package SolriDor;

import java.util.HashMap;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
 * Runs a list-items request and acts as its handler, so every returned row reaches processItem, which
 * maps system attributes and pushes the item.
 */
public class ListItemsOperation implements RestOperation, RSBOperation {
	private static final String ROW_XPATH = "/Envelope/Body/GetListItemsResponse/GetListItemsResult/listitems/data/row";
	/**
	 * Mapped to the itemmarker output; an itemmarker input is decoded with
	 * StringUtils.decodeMarker before it is given to the request.
	 */
	private static final String NEXT_POSITION_XPATH = "/Envelope/Body/GetListItemsResponse/GetListItemsResult/listitems/data@ListItemCollectionPositionNext";
	private RSBContext m_context;
	/**
	 * -1 means that no RowLimit is configured on the request.
	 */
	private int m_nRowLimit = -1;
	/**
	 * Taken from the first output item only, and exec does not clear it.
	 */
	private HashMap m_name2Ordinal = null;

	public boolean m_bPushOutputItems = true;

	public ListItemsOperation() {
	}

	@Override
	public void exec(RSBContext context) throws RSBException {
		this.m_context = context;

		ListItemsRequest service = new ListItemsRequest(this);
		ContextHelper.configure(context, service);

		if (StringUtils.usePlatformHttpClient())
		{
			StringUtils.initPlatformHttpClient(context, null);
			service.config("UsePlatformHTTPClient=true");
		}

		// The list input takes priority; library is used only when list is empty.
		if (StringUtils.isNullOrEmpty(context.getInput("list")))
			service.setListName(context.getInput("library"));
		else
			service.setListName(context.getInput("list"));

		// Example: fields "Due Date,Title" becomes "Due_Date,Title". "*" and a missing fields
		// input both give an empty IncludedFields value.
		String strFields = StringUtils.defaultIfEmpty(context.getInput("fields"), "");
		if (!StringUtils.isNullOrEmpty(strFields))
		{
			if (strFields.equals("*"))
				strFields = "";
			else
			{
				strFields = context.getInput("fields");
				strFields = strFields.replaceAll(" ", "_");
			}
		}

		if (!StringUtils.isNullOrEmpty(context.getInput("viewid")))
			service.config("ViewId=" + context.getInput("viewid"));

		if (!StringUtils.isNullOrEmpty(context.getInput("queryoptions")))
			service.config("QueryOptions=" + context.getInput("queryoptions"));

		if (!StringUtils.isNullOrEmpty(context.getInput("subfolder")))
			service.config("Subfolder=" + context.getInput("subfolder"));

		if (!StringUtils.isNullOrEmpty(context.getInput("expandrecurrence")))
			service.config("ExpandRecurrence=" + StringUtils.toBoolean(context.getInput("expandrecurrence"), false));

		if (!StringUtils.isNullOrEmpty(context.getInput("itemmarker")))
			service.setItemMarker(StringUtils.decodeMarker(context.getInput("itemmarker")));

		if (!StringUtils.isNullOrEmpty(context.getInput("filter")))
			service.setFilter(context.getInput("filter"));

		m_nRowLimit = -1;
		// maxresults is ignored whenever a viewid is given.
		if (!StringUtils.isNullOrEmpty(context.getInput("maxresults")) && StringUtils.isNullOrEmpty(context.getInput("viewid")))
			m_nRowLimit = StringUtils.toInt(context.getInput("maxresults"));

		if (m_nRowLimit != -1)
			service.config("RowLimit=" + m_nRowLimit);

		// The cookie setting is read before IncludedFields and Scope are configured, and is
		// written back inside the try block when it is not empty.
		String strCookies = service.config("HttpCookies");

		service.config("IncludedFields=" + strFields);

		if (!StringUtils.isNullOrEmpty(context.getInput("folderoption")))
		{
			// Matching is case-insensitive; filesandfolders and any unrecognized value leave Scope
			// unset.
			String strFolderOption = ContextHelper.getInputOrDefault("folderoption", context, "RecursiveAll").toLowerCase();

			if (strFolderOption.equals("filesonly"))
				service.config("Scope=FilesOnly");
			else if (strFolderOption.equals("filesandfolders"));
			else if (strFolderOption.equals("recursive"))
				service.config("Scope=Recursive");
			else if (strFolderOption.equals("recursiveall"))
				service.config("Scope=RecursiveAll");
		}

		try
		{
			if (!StringUtils.isNullOrEmpty(strCookies))
				service.config("HttpCookies=" + strCookies);

			service.setHandler(this);
			service.addOutputMapping(NEXT_POSITION_XPATH, "itemmarker");

			service.execute();

			ContextHelper.finish(context, service);
		}
		catch (AuthenticationException ae)
		{
			ContextHelper.reportError(context, service, ae);
			// Authentication failures go to setErrorOutput and are not rethrown. Other
			// RSBExceptions are reported and then rethrown.
			ContextHelper.setErrorOutput(context, ae);
		}
		catch (RSBException se)
		{
			ContextHelper.reportError(context, service, se);
			throw se;
		}

		// also index each requested internal name under the entry of its ows_ key
		int nNameCount = m_context.getInputCount("internalname");
		// Null until processItem has run at least once. When it is null, no internal names are
		// indexed.
		if (m_name2Ordinal != null)
		{
			// Example: internalname "Title" finds the entry under ows_title and adds the same
			// ordinal under title. A name with no ows_ entry is skipped.
			for (int j = 0; j < nNameCount; j++)
			{
				String name = "ows_" + m_context.getInput("internalname", j);
				if (!StringUtils.isNullOrEmpty(m_context.getInput("internalname", j)) && m_name2Ordinal.containsKey(name.toLowerCase()))
					m_name2Ordinal.put(m_context.getInput("internalname", j).toLowerCase(), m_name2Ordinal.get(name.toLowerCase()));
			}
		}
	}

	@Override
	public String info() {
		return "";
	}

	protected String getServiceUrl() {
		return "";
	}

	protected String getSoapAction() {
		return "";
	}

	/**
	 * Returns the text after the first ";#", so "12;#Jane" gives "Jane". Text without the marker,
	 * null and empty input are returned unchanged.
	 */
	static String stripLookupPrefix(String attr) {
		if (StringUtils.isNullOrEmpty(attr))
			return attr;
		int index = attr.indexOf(";#");
		if (index >= 0)
			attr = attr.substring(index + 2);
		return attr;
	}

	@Override
	public void processItem(RSBContext context) throws RSBException {
		// Mapping, and pushing if enabled, happen first; the key index is read afterwards from the
		// same output item.
		mapSystemAttributes(context);

		// keep the key index of the first output item
		if (m_name2Ordinal == null)
			m_name2Ordinal = context.getOutputItem().getKeyIndex();
	}

	/**
	 * Copies the ows_ attributes to plain names, then pushes the item only when m_bPushOutputItems
	 * is true. When it is false, the item is mapped but not pushed.
	 */
	public void mapSystemAttributes(RSBContext context) throws RSBException {
		RSBItem item = context.getOutputItem();

		item.setAttr("modifiedby", item.getAttr("ows_editor"));
		item.setAttr("createdby", item.getAttr("ows_author"));
		item.setAttr("version", item.getAttr("ows__uiversionstring"));

		item.setAttr("absurl", item.getAttr("ows_encodedabsurl"));
		item.setAttr("id", item.getAttr("ows_id"));

		if (!StringUtils.isNullOrEmpty(item.getAttr("ows__moderationstatus")))
		{
			// Non-numeric text becomes -1. Only 0, 1 and 2 produce a moderationstatus; any other
			// value leaves it unset.
			int nStatus = StringUtils.toInt(item.getAttr("ows__moderationstatus"), -1);
			if (nStatus == 0)
				item.setAttr("moderationstatus", "Approved");
			else if (nStatus == 1)
				item.setAttr("moderationstatus", "Rejected");
			else if (nStatus == 2)
				item.setAttr("moderationstatus", "Pending");
		}

		if (m_bPushOutputItems)
			context.pushItem();
	}
}
