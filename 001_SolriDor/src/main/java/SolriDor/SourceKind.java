/*
 * Lists the three kinds of source by their constant names.
 */
package SolriDor;

enum SourceKind
{
	FROM_DATA,
	FROM_COLUMNS,
	FROM_SCRIPTINFO;
}
