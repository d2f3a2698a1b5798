package SolriDor;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import belvomex.MemoryItem;
import belvomex.RSBItem;

/**
 * The data provider behind queries: it runs SQL on its database and keeps the rows of each query's
 * result as that table's last result.
 */
public class QueryProvider {
    private final DataConnection conn;
    private final Set<ProviderCapability> capabilities;
    private final LastResultStore lastResults = new LastResultStore();

    public QueryProvider(DataConnection conn, Set<ProviderCapability> capabilities) {
        this.conn = conn;
        this.capabilities = capabilities;
    }

    /** Whether the provider has the capability; dflt when its capabilities are not known (null). */
    public boolean hasCapability(ProviderCapability capability, boolean dflt) {
        return capabilities == null ? dflt : capabilities.contains(capability);
    }

    public LastResultStore getLastResults() {
        return lastResults;
    }

    public TableSchema getTableSchema(Query table) throws Exception {
        return new TableSchema(conn.getMetaData(), conn.resolveTable(table, false));
    }

    /** Runs a query with its ? values; the rows are the table's last result from now on, a NULL an attribute that reads as null. */
    public ResultSet executeQuery(Query table, String sql, Object[] parameters) throws Exception {
        List<RSBItem> items = new ArrayList<RSBItem>();
        List<SelectColumn> columns = new ArrayList<SelectColumn>();
        PreparedStatement st = conn.prepareStatement(sql);
        try {
            for (int i = 0; parameters != null && i < parameters.length; i++)
                st.setObject(i + 1, parameters[i]);
            java.sql.ResultSet rs = st.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            for (int c = 1; c <= md.getColumnCount(); c++)
                columns.add(new SelectColumn(null, md.getColumnLabel(c)));
            while (rs.next()) {
                RSBItem item = new MemoryItem();
                for (int c = 1; c <= md.getColumnCount(); c++)
                    item.setAttr(columns.get(c - 1).getLabel(), rs.getString(c));
                items.add(item);
            }
        } finally {
            st.close();
        }
        if (table != null)
            lastResults.put(table.getName(), items);
        ItemListReader reader = new ItemListReader(this, table, items);
        reader.setColumns(columns);
        return reader;
    }
}
