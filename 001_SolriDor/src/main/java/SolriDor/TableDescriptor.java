/*
 * Holds a table schema, source and target table elements, column values and an alias, all fixed at
 * construction and read back through getters.
 */
package SolriDor;

public class TableDescriptor {

    private final TableSchema table;
    private final AbstractNamedElement sourceTable;
    private final AbstractNamedElement targetTable;
    private final BaseValue columns[];
    private final String alias;

    public TableDescriptor(TableSchema table, AbstractNamedElement sourceTable, AbstractNamedElement targetTable, BaseValue columns[], String alias)
    {
        this.table = table;
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.columns = columns;
        this.alias = alias;
    }

    public String getAlias()
    {
        return alias;
    }

    public TableSchema getTable()
    {
        return table;
    }

    public AbstractNamedElement getSourceTable()
    {
        return sourceTable;
    }

    public AbstractNamedElement getTargetTable()
    {
        return targetTable;
    }

    public BaseValue[] getColumns()
    {
        // The array returned is the same reference that was passed to the constructor, so a change
        // to its elements by any holder is seen by all.
        return columns;
    }
}
