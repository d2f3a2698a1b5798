package SolriDor;

/**
 * The arrays are stored and returned as passed, without copying, so a change to an element is seen
 * by every holder.
 */
public class MetadataBundle
{
	//*******************************************************************
	//	PURPOSE		:	Stores the metadata bundle which consists of tables
	//					and columns.
	//*******************************************************************
	
	private final ColumnMetadata[] columns;
	
	private final TableMetadata[] tables;
	
	/**
	 * Create a new metadata bundle.
	 */
	public MetadataBundle(TableMetadata[] tables, ColumnMetadata[] columns)
	{
		this.tables = tables;
		this.columns = columns;
	}
	
	/**
	 * Returns the array of tables.
	 */
	public TableMetadata[] getTables() throws Exception 
	{		
		return tables;
	}

	/**
	 * Returns the array of columns.
	 */
	public ColumnMetadata[] getColumns() throws Exception 
	{		
		return this.columns;
	}
}
