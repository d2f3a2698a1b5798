/*
 * Exposes a list of items as a cursor-style result set. getColumns builds the column list once:
 * from the select list, or, for "*" or no select list, from the first item's attribute names. It
 * types each column by the table's schema. next and moveTo move a row index, and getValue reads
 * the named attribute of the current item. setTableSchemas and setColumns must be called before
 * the first getColumns, because its result is cached.
 */
package SolriDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import belvomex.RSBItem;

/**
 * A ResultSet over items: the columns are the query's selected ones, "*" or no query giving the
 * attributes of the first item, typed by the table's schema when known; the values the items'
 * attributes.
 */
public class ItemListReader implements ResultSet {
    private final Query table;
    private final List<RSBItem> items;
    private Map<String, TableSchema> tableSchemas;
    private List<SelectColumn> selected;
    private Column[] columns;
    private int position = -1;

    public ItemListReader(QueryProvider provider, Query table, List<RSBItem> items) {
        this.table = table;
        // A null list is read as no rows, so getRowCount gives 0 and next gives false.
        this.items = items == null ? new ArrayList<RSBItem>() : items;
    }

    public void setTableSchemas(Map<String, TableSchema> tableSchemas) {
        this.tableSchemas = tableSchemas;
    }

    /** The query's select list: the reader gives these columns by name, "*" the first item's attributes. */
    public void setColumns(List<SelectColumn> selected) {
        this.selected = selected;
    }

    public Column[] getColumns() {
        if (columns == null) {
            // Schemas are looked up by the lowercased table name; with no table or no schemas,
            // every column stays VARCHAR.
            TableSchema schema = table == null || tableSchemas == null ? null : tableSchemas.get(table.getName().toLowerCase());
            List<String> names = new ArrayList<String>();
            // Without a select list, one nameless column is used, which takes the "*" branch. For
            // example, select [a, *] with a first item holding x and y gives the names a, x, y;
            // with no items, "*" adds nothing.
            for (SelectColumn c : selected != null ? selected : Arrays.asList(new SelectColumn(null, null)))
                if (c.getName() != null)
                    names.add(c.getName());
                else if (!items.isEmpty())
                    names.addAll(Arrays.asList(items.get(0).listAttrs()));
            List<Column> list = new ArrayList<Column>();
            for (String name : names) {
                int type = Types.VARCHAR;
                // The loop does not stop at a match, so when several schema columns match without
                // regard to case, the last one's type wins.
                for (int i = 0; schema != null && i < schema.getColumnCount(); i++)
                    if (schema.getColumnName(i).equalsIgnoreCase(name))
                        type = schema.getColumnType(i);
                list.add(new Column(name, type));
            }
            columns = list.toArray(new Column[0]);
        }
        return columns;
    }

    public int getColumnCount() {
        return getColumns().length;
    }

    public void setContext(ReaderContext context) {
    }

    public boolean next() {
        // The index stops at the row count: with 2 items, successive calls return true, true,
        // false, false, and position ends at 2.
        if (position < items.size())
            position++;
        return position < items.size();
    }

    public boolean moveTo(int row) {
        // Any row number is stored, in range or not; only the return value tells whether it names
        // a row.
        position = row;
        return row >= 0 && row < items.size();
    }

    public void close() {
    }

    public Object getValue(int column) throws Exception {
        // The column index goes through getColumns, so the value is the attribute named by that
        // column in the item at the current position.
        return items.get(position).getAttr(getColumns()[column].getName());
    }

    public int getRowCount() {
        return items.size();
    }
}
