package SolriDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belvomex.RSBItem;

/**
 * A ResultSet over items: the columns are the table's (from its schema when known, else the
 * attributes of the first item), the values the items' attributes.
 */
public class ItemListReader implements ResultSet {
    private final Query table;
    private final List<RSBItem> items;
    private Map<String, TableSchema> tableSchemas;
    private Column[] columns;
    private int position = -1;

    public ItemListReader(QueryProvider provider, Query table, List<RSBItem> items) {
        this.table = table;
        this.items = items == null ? new ArrayList<RSBItem>() : items;
    }

    public void setTableSchemas(Map<String, TableSchema> tableSchemas) {
        this.tableSchemas = tableSchemas;
    }

    public Column[] getColumns() {
        if (columns == null) {
            TableSchema schema = table == null || tableSchemas == null ? null : tableSchemas.get(table.getName().toLowerCase());
            List<Column> list = new ArrayList<Column>();
            if (schema != null)
                for (int i = 0; i < schema.getColumnCount(); i++)
                    list.add(new Column(schema.getColumnName(i), schema.getColumnType(i)));
            else if (!items.isEmpty())
                for (String name : items.get(0).listAttrs())
                    list.add(new Column(name));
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
        if (position < items.size())
            position++;
        return position < items.size();
    }

    public boolean moveTo(int row) {
        position = row;
        return row >= 0 && row < items.size();
    }

    public void close() {
    }

    public Object getValue(int column) throws Exception {
        return items.get(position).getAttr(getColumns()[column].getName());
    }

    public int getRowCount() {
        return items.size();
    }
}
