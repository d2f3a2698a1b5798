/*
 * Adapts a data connection to Databricks SQL. After the base open it sets the databricks option,
 * and it rewrites CREATE and ALTER TABLE statements before the base formatter sees them. Deletion
 * sync works through a temporary filter table built from the filter, plus an UPDATE that flags the
 * target rows found in it. Merging closes the validity of matching target rows and can then append
 * the source rows as new ones.
 */
package SolriDor;

import java.util.ArrayList;

public class DatabricksDialect extends DataConnection {

    public static final String CONNECTION_CLASS = "cdata.jdbc.databricks.DatabricksConnection";
    public static final String DRIVER_CLASS = "cdata.jdbc.databricks.DatabricksDriver";

    public DatabricksDialect(DbConnection connParams)
    {
        super(connParams);
    }

    @Override
    protected void open(boolean openInterface)
            throws Exception
    {
        super.open(openInterface);
        options.databricks = true;
    }

    @Override
    public String formatStatement(Context ctx)
            throws Exception
    {
        // A TEMP or TEMPORARY modifier is cleared, and the statement then goes through the base
        // formatter like any other.
        if(ctx instanceof CreateStatement)
        {
            // drop a TEMP / TEMPORARY modifier
            CreateStatement createStatement = (CreateStatement)ctx;
            String modifier = createStatement.getModifier();
            if(StringUtils.equalsIgnoreCase(modifier, "TEMP") || StringUtils.equalsIgnoreCase(modifier, "TEMPORARY"))
                createStatement.setModifier("");
        } else
        if(ctx instanceof AlterTableStatement)
        {
            AlterTableStatement alterTable = (AlterTableStatement)ctx;
            // Only ADD COLUMN actions are changed. For ALTER TABLE t ADD c INT the text becomes
            // ALTER TABLE t ADD COLUMN (c INT), cut just after the first " ADD " found in the
            // upper-cased text.
            if(alterTable.getAction().getType() == AlterActionType.ADD_COLUMN)
            {
                // rewrite "ADD x" as "ADD COLUMN (x)"
                String alterString = alterTable.toString();
                String upperAlterString = alterString.toUpperCase();
                if(upperAlterString.indexOf(" ADD ") > 0)
                {
                    int pos = upperAlterString.indexOf(" ADD ");
                    // This result is returned as it stands, without passing through
                    // super.formatStatement.
                    return (new StringBuilder()).append(alterString.substring(0, pos + 5)).append("COLUMN (").append(alterString.substring(pos + 5)).append(")").toString();
                }
            }
        }
        return super.formatStatement(ctx);
    }

    @Override
    public Query createDeleteFilter(Query query, String filterId, ArrayList<String> pkColumns)
            throws Exception
    {
        // The temporary table lives in the query's catalog and schema, and buildTempSuffix names
        // it from those parts and the table name.
        String tmpFilterTableName = (new StringBuilder()).append("t_temp_delete_").append(buildTempSuffix(query.getCatalog(), query.getSchema(), query.getName())).toString();
        Query result = new Query(query.getCatalog(), query.getSchema(), tmpFilterTableName);
        // The table is prepared before createTableFrom fills it from filterId.
        prepareTable(result, true);
        createTableFrom(result, filterId, null, false);
        return result;
    }

    @Override
    public String buildMarkDeletedStatement(Query query, String colName, String filterName, ArrayList<String> pkColumns)
            throws Exception
    {
        StringBuilder sb = new StringBuilder();
        StringBuilder sbc = new StringBuilder();
        // Needs at least one key column. With keys id and ver, the loop builds "id, ver" and "D.id
        // = S.id AND D.ver = S.ver".
        for(int i = 0; i < pkColumns.size(); i++)
        {
            String column = pkColumns.get(i);
            if(i > 0)
            {
                sb.append(", ");
                sbc.append(" AND ");
            }
            sb.append(column);
            sbc.append("D.").append(column).append(" = S.").append(column);
        }

        // The mark column is set to the dialect's boolean true literal on each target row whose
        // keys appear in the filter table.
        return (new StringBuilder()).append("UPDATE ").append(query.getFullName()).append(" AS D SET ").append(colName).append(" = ").append(formatLiteral(Boolean.valueOf(true), java.sql.Types.BOOLEAN, 0)).append(" WHERE EXISTS (SELECT ").append(sb.toString()).append(" FROM ").append(filterName).append(" AS S WHERE ").append(sbc).append(")").toString();
    }

    public static boolean isDatabricksUrl(String url)
    {
        // A null or empty URL is never taken as Databricks.
        if(!StringUtils.isNullOrEmpty(url))
            if(StringUtils.contains(url, "databricks", true) || StringUtils.contains(url, "cdata.jdbc.databricks.DatabricksDriver", true))
                return true;
        return false;
    }

    @Override
    public void mergeTables(Query sourceQuery, Query targetQuery, TransferOptions loadMode)
            throws Exception
    {
        String pkColName = loadMode.keyColumn;
        // Only bare table names, not full names, go into the statement; the load mode option
        // decides whether the INSERT is appended.
        String mergeStatement = buildMergeStatement(targetQuery.getName(), sourceQuery.getName(), pkColName, !loadMode.hasOption(4));
        executeCommand(new CommandRequest(new SqlCommand(mergeStatement, null, StatementKind.UNKNOWN), 1), null, 0);
    }

    protected String buildMergeStatement(String targetName, String sourceName, String pkColumnName, boolean createTable)
            throws Exception
    {
        // For target T, source S and key id the text is MERGE INTO T AS A USING S AS B ON A.id =
        // B.id WHEN MATCHED THEN UPDATE SET A._cdatasync_active=False,
        // A._cdatasync_end=B._cdatasync_start; so each matched row is closed off with the source's
        // start value.
        String mergeString = (new StringBuilder()).append("MERGE INTO ").append(targetName).append(" AS A USING ").append(sourceName).append(" AS B ON A.").append(pkColumnName).append(" = B.").append(pkColumnName).append(" WHEN MATCHED THEN UPDATE SET A.").append("_cdatasync_active").append("=False, A.").append("_cdatasync_end").append("=B.").append("_cdatasync_start").append(";").toString();
        if(createTable)
            mergeString = (new StringBuilder()).append(mergeString).append("INSERT INTO ").append(targetName).append(" TABLE ").append(sourceName).toString();
        return mergeString;
    }
}
