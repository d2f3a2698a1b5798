/*
 * Deletes an item from a SharePoint list named by the request's table. It first tries the
 * spsDelete schema. If that does not run, it resolves the list's internal name, takes the item id
 * from the config value of the first primary-key column, and calls ListItemUpdater with this
 * operation as callback. Rows delivered to fireItem accumulate in items, and they are copied to
 * the connection's results on either path.
 */
package SolriDor;

import java.util.Vector;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class SharePointDeleteOperation extends SchemaOperationBase implements RSBCallback, RSBOperation {
	private Vector<RSBItem> items = new Vector<RSBItem>();

	public void exec(RSBContext context) throws RSBException {
		init(context);

		String schemaName = "spsDelete";
		String identifier = "";
		String listName = request.getStatement().getTable().getName();
		// identifier is still the empty string at this point, so only a null list name triggers
		// this error.
		if (identifier == null || listName == null)
			throw ErrorFactory.create("Delete", "The list must be specified.");

		// When the schema runs, the manual path below does not run. The rows reported through
		// fireItem, the schema's or ListItemUpdater's, are copied out to the connection's results.
		if (!executeSchema(schemaName, this)) {
			String internalName = null;
			String baseTemplate = "";
			try {
				ListTemplateReader templateReader = new ListTemplateReader(connection.getMetadata(null, null, null));
				// When the list is not found, internalName stays null and the list attribute below
				// falls back to the given list name.
				if (templateReader.hasList(listName)) {
					internalName = templateReader.getValue(listName, "internaltablename");
					baseTemplate = StringUtils.defaultIfEmpty(templateReader.getValue(listName, "basetemplate"), "");

				}
			} catch (Exception ex) {
				throw ErrorFactory.create("SharePoint Exception", ErrorMessages.getMessage(ex));
			}


			try {
				Column[] col = TableUtils.getColumns(connection, listName);
				for (Column column : col) {
					String columnName = column.getName();
					// Only the first primary-key column decides the outcome. Its config value
					// becomes the identifier, and if that value is missing the error thrown here
					// is caught below and rewrapped with just its message. A list without a
					// primary key leaves identifier as the empty string.
					if (column.isPrimaryKey()) {
						if (this.config.getAttr(columnName) != null) {
							identifier = this.config.getAttr(columnName);
							break;
						} else {
							throw ErrorFactory.create("SharePoint Exception", "Specify the {0} to delete data from {1}.", columnName, listName);
						}
					}
				}
			} catch (Exception ex) {
				throw ErrorFactory.create("SharePoint Exception", ErrorMessages.getMessage(ex));
			}
			this.config.setAttr("itemid", identifier);
			// fileref is passed on only when the input is non-empty.
			if (!StringUtils.isNullOrEmpty(context.getInput("fileref"))) {
				this.config.setAttr("fileref", context.getInput("fileref"));
			}
			this.config.setAttr("list", StringUtils.defaultIfEmpty(internalName, listName));
			context.call(new ListItemUpdater(), config, this);
		}
		TableUtils.copyRows(null, connection.getResults(), this.items);
	}

	public String info() {
		return "";
	}

	public void fireItem(RSBItem item) {
		this.items.add(item);
	}
}
