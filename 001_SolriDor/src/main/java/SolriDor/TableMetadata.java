package SolriDor;

/** The metadata of one table, as held by MetadataBundle. */
public class TableMetadata
{
}
