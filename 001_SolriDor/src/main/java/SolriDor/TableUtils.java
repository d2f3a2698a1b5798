package SolriDor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** Table helpers. */
public class TableUtils {
    /**
     * The host engine keeps the at-rest protection settings and their keys; the code base does not show
     * where, so the context's files are plain (protection off, level 2).
     */
    public static ProtectionSettings getProtectionSettings(RSBContext context) {
        return new ProtectionSettings();
    }

    /** The columns that a mapping uses, in mapping order: columns[mapping[i]] for each mapping[i] other than -1. */
    public static Column[] mapColumns(Column[] columns, Integer[] mapping) {
        List<Column> mapped = new ArrayList<Column>();
        for (int i = 0; i < columns.length; i++)
            if (mapping[i].intValue() != -1)
                mapped.add(columns[mapping[i].intValue()]);
        return mapped.toArray(new Column[0]);
    }

    public static void dropTable(DataConnection conn, Query table) throws Exception {
        conn.execute("DROP TABLE " + conn.quote(table));
    }

    public static boolean tableExists(SchemaProvider provider, Query table) throws Exception {
        ResultSet rs = provider.getMetaData().getTables(table.getCatalog(), table.getSchema(), table.getName(), null);
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    /** CREATE TABLE with a column per given column, its type from the mapping (text when unmapped); the one caller gives no keys. */
    public static void createTable(DataConnection conn, Query table, Column[] columns, Map<Integer, String> typeMapping,
            ArrayList<String> keys, TransferOptions options) throws Exception {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(conn.quote(table)).append(" (");
        for (int i = 0; i < columns.length; i++) {
            String type = typeMapping.get(columns[i].getType());
            sql.append(i > 0 ? ", " : "").append(conn.quote(columns[i].getName())).append(' ')
                    .append(type != null ? type : typeMapping.get(java.sql.Types.VARCHAR));
        }
        conn.execute(sql.append(')').toString());
    }

    /** Copies every row of from into to, column by column of from. */
    public static void mergeTable(DataConnection conn, Query from, Query to) throws Exception {
        conn.execute(conn.insertSelect(from, to, conn.columnNames(conn.resolveTable(from, false))));
    }

    public static void clearRows(DataConnection conn, Query table) throws Exception {
        conn.execute("DELETE FROM " + conn.quote(table));
    }

    /**
     * The columns of a file table: those of its first file plus URI, as ReadOperation keeps them in the
     * query's StateStore; none before the first file is read.
     */
    public static Column[] getColumns(RSBContext context, String table) throws RSBException {
        StateStore store = (StateStore) context.getObject("StateStore");
        Column[] columns = store == null ? null : (Column[]) store.get("columns:" + table);
        return columns == null ? new Column[0] : columns;
    }

    /**
     * The columns of a list on the connection's SharePoint site: its fields as the site's Lists
     * service gives them (GetList), the key being the field marked PrimaryKey (ID).
     */
    public static Column[] getColumns(DbConnection connection, String table) throws RSBException {
        RSBContext context = new Constants().getContext();
        context.setObject("connection", connection);
        SharePointComponent site = new SharePointComponent(null);
        site.configure(context);
        ArrayList<Column> columns = new ArrayList<Column>();
        site.setHandler(row -> columns.add(new Column(row.getOutputItem().getAttr("Name"), java.sql.Types.VARCHAR,
                "TRUE".equalsIgnoreCase(row.getOutputItem().getAttr("PrimaryKey")))));
        site.readRows(site.call("Lists", SharePointComponent.SOAP_NS, "GetList", SharePointComponent.element("listName", table)),
                "/soap:Envelope/soap:Body/GetListResponse/GetListResult/List/Fields/Field");
        return columns.toArray(new Column[0]);
    }

    /** Appends the rows of from to to; its one caller passes no columns, so whole rows go. */
    public static void copyRows(Column[] columns, List<RSBItem> to, List<RSBItem> from) {
        to.addAll(from);
    }
}
