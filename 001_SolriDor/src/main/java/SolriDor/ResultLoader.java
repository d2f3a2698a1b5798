package SolriDor;

import java.sql.ResultSet;

/**
 * Loads the rows of a result set for a bound set of columns.
 */

public interface ResultLoader {
    public void bind(final Query table) throws Exception;

    public void setColumns(final Column[] columns);

    public Column[] getColumns();

    public String getSql() throws Exception;

    /**
     * Declared to throw Exception, so callers must handle failures while reading the result set.
     */
    public void fill(final ResultSet result) throws Exception;

    public void reset();
}
