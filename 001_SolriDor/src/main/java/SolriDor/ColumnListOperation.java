/*
 * Creates a list from request inputs. A ListBuilder is configured from the context, and one column
 * is added per ColumnName input, with its properties read from the other inputs at the same index.
 * createList then builds the list named by the list input. On success Result is set to Success and
 * one item is pushed. An authentication failure is reported into the outputs and still pushed,
 * while any other RSBException is reported and rethrown.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class ColumnListOperation implements RSBOperation {

    public ColumnListOperation()
    {
    }

    @Override
    public String info()
    {
        // No description is published for this operation.
        return null;
    }

    @Override
    public void exec(RSBContext context)
            throws RSBException
    {
        ListBuilder listBuilderObject = new ListBuilder(this);
        ContextHelper.configure(context, listBuilderObject);
        String listName = context.getInput("list");
        int columnCount = context.getInputCount("ColumnName");
        for(int i = 0; i < columnCount; i++)
        {
            String colName = context.getInput("ColumnName", i);
            listBuilderObject.addColumn();
            // The column just added is the last one, so its index is the count minus one.
            int colIndex = listBuilderObject.getColumnCount() - 1;
            listBuilderObject.setColumnName(colIndex, colName);
            // DisplayName defaults to the column name when its input is missing or empty.
            listBuilderObject.setDisplayName(colIndex, StringUtils.isNullOrEmpty(context.getInput("DisplayName", i)) ? colName : context.getInput("DisplayName", i));
            // Each optional setting is applied only when its input is non-empty; otherwise the
            // builder keeps its own value.
            if(!StringUtils.isNullOrEmpty(context.getInput("DefaultValue", i)))
                listBuilderObject.setDefaultValue(colIndex, context.getInput("DefaultValue", i));
            if(!StringUtils.isNullOrEmpty(context.getInput("ColumnType", i)))
                listBuilderObject.setColumnType(colIndex, ContextHelper.parseColumnType(context.getInput("ColumnType", i)));
            if(!StringUtils.isNullOrEmpty(context.getInput("MaxLength", i)))
                listBuilderObject.setMaxLength(colIndex, StringUtils.toInt(context.getInput("MaxLength", i), 2000));
            if(!StringUtils.isNullOrEmpty(context.getInput("PrimaryKey", i)))
                listBuilderObject.setPrimaryKey(colIndex, StringUtils.toBoolean(context.getInput("PrimaryKey", i), false));
            if(!StringUtils.isNullOrEmpty(context.getInput("ReadOnly", i)))
                listBuilderObject.setReadOnly(colIndex, StringUtils.toBoolean(context.getInput("ReadOnly", i), false));
            if(!StringUtils.isNullOrEmpty(context.getInput("Required", i)))
                listBuilderObject.setRequired(colIndex, StringUtils.toBoolean(context.getInput("Required", i), false));
            // Scale is set to 0 for every column, and no input changes it.
            listBuilderObject.setScale(colIndex, 0);
        }

        try
        {
            listBuilderObject.createList(listName);
            context.setOutput("Result", "Success");
        }
        catch(AuthenticationException e)
        {
            // An authentication failure is written to the outputs and not rethrown, so the item
            // pushed holds the error instead of Result=Success.
            ContextHelper.reportError(context, listBuilderObject, e);
            ContextHelper.setErrorOutput(context, e);
        }
        catch(RSBException e)
        {
            ContextHelper.reportError(context, listBuilderObject, e);
            // Rethrowing skips pushItem, so no item is produced for this failure.
            throw e;
        }
        context.pushItem();
    }
}
