/*
 * Creates the system metadata table that matches a requested table name. The match ignores case,
 * and both sys_connection_properties and sys_connection_props map to the same table. An unknown
 * name throws an RSBException quoting it. A found table is given its TableContext and then
 * initialized, in that order, so initialize can use the context.
 */
package SolriDor;

import belvomex.RSBException;

class SystemTableFactory 
{
	public SystemTable createTable(String catalog, String schema, String tableName, TableContext tableContext) throws Exception
	{
		SystemTable table = null;
		
		if (StringUtils.equalsIgnoreCase("sys_catalogs", tableName))
		{
			table = new CatalogsTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_schemas", tableName))
		{
			table = new SchemasTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_tables", tableName))
		{
			table = new TablesTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_procedures", tableName))
		{
			table = new ProceduresTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_tablecolumns", tableName))
		{
			table = new TableColumnsTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_keycolumns", tableName))
		{
			table = new KeyColumnsTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_primarykeys", tableName))
		{
			table = new PrimaryKeysTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_foreignkeys", tableName))
		{
			table = new ForeignKeysTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_procedureparameters", tableName))
		{
			table = new ProcedureParametersTable(); 
		}
		else if (StringUtils.equalsIgnoreCase("sys_indexes", tableName))
		{
			table = new IndexesTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_connection_properties", tableName) || StringUtils.equalsIgnoreCase("sys_connection_props", tableName))
		{
			table = new ConnectionPropertiesTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_tableTypes", tableName))
		{
			table = new TableTypesTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_sqlinfo", tableName))
		{
			table = new SqlInfoTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_querystats", tableName))
		{
			table = new QueryStatsTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_syncstatus", tableName))
		{
			table = new SyncStatusTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_identity", tableName))
		{
			table = new IdentityTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_options", tableName))
		{
			table = new OptionsTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_information", tableName))
		{
			table = new InformationTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_schema_files", tableName))
		{
			table = new SchemaFilesTable();
		}
		else if (StringUtils.equalsIgnoreCase("sys_connection_hierarchy", tableName))
		{
			table = new ConnectionHierarchyTable();
		}
		else
		{
			// StringUtils.format replaces {0} with the requested name, for example "The table
			// [sys_foo] does not exist.".
			throw new RSBException("", StringUtils.format("The table [{0}] does not exist.", new Object[]{tableName}));
		}
		
		// The context is set before initialize, so any setup that needs it already has it.
		table.setContext(tableContext);
		table.initialize();		
		return table;
	}
}
