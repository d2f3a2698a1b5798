package SolriDor;

/** The metadata of one column, as held by MetadataBundle. */
public class ColumnMetadata
{
}
