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
}
