package SolriDor;

/** The table a query reads. */
public class TableInfo {
    private final String tableName;

    public TableInfo(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
