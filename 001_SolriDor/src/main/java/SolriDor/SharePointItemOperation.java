/*
 * Adds or updates SharePoint list items from operation inputs. exec configures a SharePointClient,
 * checks the list and item inputs, fills the client's per-item field slots, then calls updateItems
 * with this object set as handler. processItem writes outputs from the attributes of a returned
 * item. The itemCount field links the two: it stays -1 in single-item mode and holds the parsed
 * itemcount in multi-item mode, which decides which outputs processItem writes.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class SharePointItemOperation implements RestOperation, RSBOperation
{
	/**
	 * Must be set in exec before updateItems runs, because processItem reads it to choose its
	 * outputs.
	 */
	private int itemCount = -1;

	@Override
	public void exec(RSBContext context) throws RSBException
	{
		SharePointClient sp = new SharePointClient(this);
		ContextHelper.configure(context, sp);

		if(StringUtils.usePlatformHttpClient())
		{
			StringUtils.initPlatformHttpClient(context, null);
			sp.config("UsePlatformHTTPClient=true");
		}

		// Both list and itemid are required even in multi-item mode, where itemid is never read.
		ContextHelper.requireInput("list", context);
		ContextHelper.requireInput("itemid", context);

		// set the list.
		try
		{
			sp.setList(context.getInput("list"));
			
			if(!StringUtils.isNullOrEmpty(context.getInput("continueonerror")))
				sp.config("ContinueOnError=" + context.getInput("continueonerror"));
		}
		catch (AuthenticationException aex)
		{
			// Authentication errors are reported and handed to ContextHelper.raise; other
			// RSBExceptions are reported and rethrown unchanged.
			ContextHelper.reportError(context, sp, aex);
			ContextHelper.raise(context, aex);
		}
		catch(RSBException ex)
		{
			ContextHelper.reportError(context, sp, ex);
			throw ex;
		}
		
		int nameCount = context.getInputCount("name");
		int valueCount = context.getInputCount("value");
		
		// Names and values pair by index, so 2 names with 1 value fail here before any item is
		// added.
		if(nameCount != valueCount)
			throw ErrorFactory.create("SharePoint Exception", "Your parameter names and values must contain the same number of entries.", new Object[0]);
		
		// Add an item.
		try
		{
			if(!StringUtils.isNullOrEmpty(context.getInput("itemcount")))
			{
				// add multiple items...
				this.itemCount = StringUtils.toInt(context.getInput("itemcount"), -1);
				// itemcount is parsed with -1 as the fallback, so a fallback or zero count adds no
				// items.
				for(int i=0; i < this.itemCount; i++)
				{
					sp.addItem();
					// Each item gets one slot per fieldname input, and field j of item i reads its
					// value from the input named after that field, at index i.
					sp.setFieldCount(i, context.getInputCount("fieldname"));
				
					// either update or add a field value...
					for(int j=0; j < sp.getFieldCount(i); j++)
					{
						sp.setFieldIndex(i, j);
						
						String field = context.getInput("fieldname", j);
						
						sp.setFieldName(i, field);

						// When the input item has attributes named attr_ plus the field, the value
						// is read from that prefixed input instead.
						if(context.getInputItem().listAttrs("attr_" + field).length > 0)
							field = "attr_" + field;
						
						String oldValue = context.getInput(field, i);
						String value = "";
						
						if(!StringUtils.isNullOrEmpty(oldValue))
							value = StringUtils.normalize(oldValue);
						
						// The format is read per field index and defaults to String; datetime
						// converts only non-empty values, boolean becomes 1 or 0, and any other
						// format keeps the normalized text.
						String fmt = StringUtils.defaultIfEmpty(context.getInput("format", j), "String");

						if(!StringUtils.isNullOrEmpty(fmt))
						{
							fmt = fmt.toLowerCase();
				
							if(fmt.equals("datetime"))
							{
								if(!StringUtils.isNullOrEmpty(value))
								{
									value = ContextHelper.formatDateTime(value);
								}
							}
							else if(fmt.equals("boolean"))
							{
								value = StringUtils.toBoolean(value, false) ? "1" : "0";
							}
						}
						
						sp.setFieldValue(i, value);
					}
				}
			}
			else
			{
				// add a single item...
				sp.addItem();
				int row = sp.getItemCount() - 1;
				// Slot 0 holds ID from itemid and slot i + 1 holds name/value pair i, so 2 pairs
				// give 3 slots.
				sp.setFieldCount(row, valueCount + 1);
				sp.setFieldIndex(row, 0);
				sp.setFieldName(row, "ID");
				sp.setFieldValue(row, context.getInput("itemid"));
				
				for(int i=0; i < valueCount; i++)
				{
					String value = context.getInput("value", i);
					
					value = ContextHelper.formatValue(value, StringUtils.defaultIfEmpty(context.getInput("format", i), "String"));
				
					sp.setFieldIndex(row, i + 1);
					sp.setFieldName(row, context.getInput("name", i));
					sp.setFieldValue(row, value);
				}
			}
			
			sp.setHandler(this);
			sp.updateItems();
		}
		catch (AuthenticationException aex)
		{
			ContextHelper.reportError(context, sp, aex);
			
			// The error is always reported, and it is passed to raise unless itemcount is
			// non-empty and the code is 909; in that case exec goes on to finish.
			if(StringUtils.isNullOrEmpty(context.getInput("itemcount")) || aex.getCode() != 909)
				ContextHelper.raise(context, aex);
		}
		catch(RSBException ex)
		{
			ContextHelper.reportError(context, sp, ex);
			throw ex;
		}

		ContextHelper.finish(context, sp);
	}

	@Override
	public String info()
	{
		return "";
	}

	@Override
	public void processItem(RSBContext context) throws RSBException
	{
		RSBItem outputItem = context.getOutputItem();

		context.setOutput("id", context.getOutputItem().getAttr("ows_id"));
		
		// In multi-item mode, an empty errortext means success; otherwise the text is copied to
		// ErrorMessage.
		if(this.itemCount > -1)
		{
			if(StringUtils.isNullOrEmpty(outputItem.getAttr("errortext")))
				context.setOutput("Success", "true");
			else
			{
				context.setOutput("Success", "false");
				context.setOutput("ErrorMessage", outputItem.getAttr("errortext"));
			}
		}
		else
		{
			// Single-item mode reports the title and a fixed affected-row count of 1.
			context.setOutput("title", outputItem.getAttr("ows_title"));
			context.setOutput("@affectedrows", "1");
			context.setOutput("result", "true");
		}

		context.pushItem();
	}
}
