package SolriDor;

import java.util.Vector;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
 * Deletes a list item. A matching "spsDelete" schema is tried first. Otherwise the item id is read
 * from the list's primary-key column and sent to ListItemUpdater.
 */
public class SharePointDeleteOperation extends SchemaOperationBase implements RSBCallback, RSBOperation {
	private Vector<RSBItem> items = new Vector<RSBItem>();

	public void exec(RSBContext context) throws RSBException {
		initialize(context);

		String schemaName = "spsDelete";
		String identifier = "";
		String listName = request.getStatement().getTable().getName();
		if (identifier == null || listName == null)
			throw ExceptionFactory.create("Delete", "The list must be specified.");

		// When the schema runs, the rows it reported through fireItem are copied out. The manual
		// path below does not run.
		if (!executeSchema(schemaName, this)) {
			String siteSchema = null;
			String listSchema = "";
			try {
				ListTemplateReader templateReader = new ListTemplateReader(connection.getMetadata(null, null, null));
				if (templateReader.hasList(listName)) {
					// siteSchema stays null when the template metadata has no entry for this list,
					// and that null is passed on as "list".
					siteSchema = templateReader.getValue(listName, "internaltablename");
					listSchema = StringUtils.coalesce(templateReader.getValue(listName, "basetemplate"), "");

				}
			} catch (Exception ex) {
				throw ExceptionFactory.create("SharePoint Exception", ErrorMessages.of(ex));
			}


			try {
				// Only the first primary-key column is used. If the input lacks a value for it,
				// the delete is refused instead of being sent with an empty id.
				Column[] col = TableUtils.getColumns((DbConnection)connection, listName);
				for (Column column : col) {
					String columnName = column.getName();
					if (column.isPrimaryKey()) {
						if (this.inputItem.getAttr(columnName) != null) {
							identifier = (String)this.inputItem.getAttr(columnName);
							break;
						} else {
							throw ExceptionFactory.create("SharePoint Exception", "Specify the {0} to delete data from {1}.", columnName, listName);
						}
					}
				}
			} catch (Exception ex) {
				throw ExceptionFactory.create("SharePoint Exception", ErrorMessages.of(ex));
			}
			this.inputItem.setAttr("itemid", identifier);
			// fileref is forwarded only when the caller supplied a non-empty value.
			if (!StringUtils.isNullOrEmpty((String)context.getInput("fileref"))) {
				this.inputItem.setAttr("fileref", context.getInput("fileref"));
			}
			this.inputItem.setAttr("list", siteSchema);
			((CallableContext)context).call(new ListItemUpdater(), inputItem);
		} else {
			TableUtils.copyRows(null, connection.getResults(), this.items);
		}
	}

	public String info() {
		return "";
	}

	public void fireItem(RSBItem item) {
		this.items.add(item);
	}
}
