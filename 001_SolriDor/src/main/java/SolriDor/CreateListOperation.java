/*
 * Creates a list through a ListBuilder from the required list, template and description inputs,
 * then applies each optional list property given, then adds any requested columns by calling
 * ColumnListOperation. The output item starts as a copy of the input attributes and carries the
 * column details to the column and rollback operations. Builder events are flushed to the context
 * after each builder call. A failure after the list exists triggers RollbackOperation before the
 * error is reported and raised.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

/**
 * Used to create a new list
 */
public class CreateListOperation implements RSBOperation {

    /**
     * Returns the info for this operation
     */
    @Override
    public String info() {
        // Gives an empty string as the description of this operation.
        return "";
    }

    /**
     * Set on each exec; the same item is handed to ColumnListOperation and, on failure, to
     * RollbackOperation.
     */
    private RSBItem outputItem;

    /**
     * Performs the indicated operation
     */
    @Override
    public void exec(RSBContext context) throws RSBException {
        outputItem = context.createItem();

        // copy the input attributes to the output item
        StringUtils.copyAttributes(context.getInputItem(), outputItem, false);

        boolean listCreated = false;

        // The builder is configured from the context before any list call is made.
        ListBuilder listBuilder = new ListBuilder(this);
        ContextHelper.configure(context, listBuilder);

        // The platform HTTP client is started and the builder switched to it before createList
        // runs.
        if (StringUtils.usePlatformHttpClient()) {
            StringUtils.initPlatformHttpClient(context, null);
            listBuilder.config("UsePlatformHTTPClient=true");
        }

        // check for required values
        ContextHelper.requireInput("list", context);
        // The template is required here, yet it is read through getInputOrDefault with
        // "GenericList" as fallback, passed through resolveTemplate, read with getAsLong and
        // narrowed to int.
        ContextHelper.requireInput("template", context);
        ContextHelper.requireInput("description", context);

        String listName = context.getInput("list");

        try {
            listBuilder.createList(listName, context.getInput("description"), (int) RSBUtils.getAsLong(ContextHelper.resolveTemplate(ContextHelper.getInputOrDefault("template", context, "GenericList"))));
            // Flushing after each builder call reports that call's events before the next call
            // starts.
            ContextHelper.flushEvents(context, listBuilder);
            // This is set only after the creation's result check passes. A failure during creation
            // itself skips the rollback, while any later failure rolls the new list back.
            listCreated = true;

            // the list properties
            if (!StringUtils.isNullOrEmpty(context.getInput("allowmultiresponses"))) {
                // Each property is sent only when its input is non-empty, under a fixed property
                // name with the raw input string as the value.
                listBuilder.setListProperty(listName, "AllowMultiResponses", context.getInput("allowmultiresponses"));
                ContextHelper.flushEvents(context, listBuilder);
            }
            if (!StringUtils.isNullOrEmpty(context.getInput("direction"))) {
                listBuilder.setListProperty(listName, "Direction", context.getInput("direction"));
                ContextHelper.flushEvents(context, listBuilder);
            }
            if (!StringUtils.isNullOrEmpty(context.getInput("enableassignedtoemail"))) {
                listBuilder.setListProperty(listName, "EnableAssignedToEmail", context.getInput("enableassignedtoemail"));
                ContextHelper.flushEvents(context, listBuilder);
            }
            if (!StringUtils.isNullOrEmpty(context.getInput("enableattachments"))) {
                listBuilder.setListProperty(listName, "EnableAttachments", context.getInput("enableattachments"));
                ContextHelper.flushEvents(context, listBuilder);
            }
            if (!StringUtils.isNullOrEmpty(context.getInput("enablemoderation"))) {
                listBuilder.setListProperty(listName, "EnableModeration", context.getInput("enablemoderation"));
                ContextHelper.flushEvents(context, listBuilder);
            }
            if (!StringUtils.isNullOrEmpty(context.getInput("enableversioning"))) {
                listBuilder.setListProperty(listName, "EnableVersioning", context.getInput("enableversioning"));
                ContextHelper.flushEvents(context, listBuilder);
            }
            if (!StringUtils.isNullOrEmpty(context.getInput("hidden"))) {
                listBuilder.setListProperty(listName, "Hidden", context.getInput("hidden"));
                ContextHelper.flushEvents(context, listBuilder);
            }
            if (!StringUtils.isNullOrEmpty(context.getInput("multipledatalist"))) {
                listBuilder.setListProperty(listName, "MultipleDataList", context.getInput("multipledatalist"));
                ContextHelper.flushEvents(context, listBuilder);
            }
            if (!StringUtils.isNullOrEmpty(context.getInput("ordered"))) {
                listBuilder.setListProperty(listName, "Ordered", context.getInput("ordered"));
                ContextHelper.flushEvents(context, listBuilder);
            }
            if (!StringUtils.isNullOrEmpty(context.getInput("showuser"))) {
                listBuilder.setListProperty(listName, "ShowUser", context.getInput("showuser"));
                ContextHelper.flushEvents(context, listBuilder);
            }

            if (!StringUtils.isNullOrEmpty(context.getInput("columns"))) {
                // Column definitions are resolved from the settings of the context's "connection"
                // object, which is cast to Connection.
                RSBItem[] columns = TableInputResolver.resolveItems(((Connection) context.getObject("connection")).getSettings(), context.getInput("columns"), "", "", true, true);
                // Column i is written at index i of each output attribute, with ColumnSize stored
                // as MaxLength and any empty value stored as ""; two columns fill indexes 0 and 1.
                for (int i = 0; i < columns.length; i++) {
                    outputItem.setAttr("ColumnName", StringUtils.defaultIfEmpty(columns[i].getAttr("ColumnName"), ""), i);
                    outputItem.setAttr("DisplayName", StringUtils.defaultIfEmpty(columns[i].getAttr("DisplayName"), ""), i);
                    outputItem.setAttr("DefaultValue", StringUtils.defaultIfEmpty(columns[i].getAttr("DefaultValue"), ""), i);
                    outputItem.setAttr("ColumnType", StringUtils.defaultIfEmpty(columns[i].getAttr("ColumnType"), ""), i);
                    outputItem.setAttr("MaxLength", StringUtils.defaultIfEmpty(columns[i].getAttr("ColumnSize"), ""), i);
                    outputItem.setAttr("PrimaryKey", StringUtils.defaultIfEmpty(columns[i].getAttr("PrimaryKey"), ""), i);
                    outputItem.setAttr("ReadOnly", StringUtils.defaultIfEmpty(columns[i].getAttr("ReadOnly"), ""), i);
                    outputItem.setAttr("Required", StringUtils.defaultIfEmpty(columns[i].getAttr("Required"), ""), i);
                }
                // add columns
                context.call(new ColumnListOperation(), outputItem);
            }

        } catch (Exception e) {
            // Rollback gets the same output item that holds the list's input attributes and column
            // details.
            if (listCreated) {
                context.call(new RollbackOperation(), outputItem);
            }
            // The error is reported through the builder before it is raised on the context.
            ContextHelper.reportError(context, listBuilder, e);
            ContextHelper.raise(context, e);
        }

        // Written only after the try block; the message repeats the list input.
        context.setOutput("result", "true");
        context.pushItem("message", "Successfully created list " + context.getInput("list"));
    }

}
