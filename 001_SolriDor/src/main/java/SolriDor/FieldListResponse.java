/*
 * Builds the COM_FIELD_LIST reply: each {table, column, JDBC type} entry becomes one column
 * definition in the configured charset, and a single EOF packet ends the list.
 */
package SolriDor;

import java.io.IOException;

/** The answer to COM_FIELD_LIST: a column definition per column, then EOF. */
final class FieldListResponse extends ResultSetResponse {
    public FieldListResponse(ExecutionContext context, FieldListResult result) throws IOException {
        super(context);
        for (Object c : result.columns) {
            Object[] col = (Object[]) c;
            // The schema name comes from the result's database, not from the context's current
            // one.
            add(ProtocolPackets.columnDefinition(result.database, (String) col[0], (String) col[1], (Integer) col[2],
                context.getConfiguredCharsetCode(), context.getConfiguredCharset(), true));
        }
        add(ProtocolPackets.eofPayload());
    }
}
