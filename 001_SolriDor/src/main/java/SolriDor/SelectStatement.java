package SolriDor;

import java.util.ArrayList;
import java.util.List;

/** A parsed SELECT: its columns on top of the query parts. */
public class SelectStatement extends SqlStatement {
    final List<SelectColumn> columns = new ArrayList<SelectColumn>();

    public List<SelectColumn> getColumns() {
        return columns;
    }

    public Filter getWhere() {
        return filter;
    }

    private boolean lastResultQuery;

    /** Whether the query reads the rows of the last result rather than the table. */
    public boolean isLastResultQuery() {
        return lastResultQuery;
    }

    public void setLastResultQuery(boolean lastResultQuery) {
        this.lastResultQuery = lastResultQuery;
    }

    /** Whether it must be rewritten before it is served: it reads a nested query. */
    public boolean needsRewrite() {
        return source != null && source.isNested();
    }
}
