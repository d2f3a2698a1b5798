/*
 * Runs COM_QUERY text as a plain JDBC statement on the current database's connection and turns the
 * outcome into a result-set, OK or error response.
 */
package SolriDor;

import java.sql.SQLException;
import java.sql.Statement;

/** COM_QUERY: runs the text on the current database's JDBC connection; rows come back as a result set. */
final class QueryHandler extends CommandHandler {
    public QueryHandler(ExecutionContext connection, Settings logger) {
        super(connection, logger);
    }

    @Override
    public Response handle(Request request) throws Exception {
        // The full query text is logged at level 2.
        logger.log(2, connection.getConnectionId(), request.getArgument());
        Response none = requireDatabase();
        // A response from requireDatabase means the command cannot run, and it is returned as is.
        if (none != null) {
            return none;
        }
        try (Statement st = connection.getConnection().createStatement()) {
            if (st.execute(request.getArgument())) {
                return ResultSetResponse.of(connection, st.getResultSet(), false);
            }
            // getUpdateCount is -1 when there is no count, so it is clamped to 0 affected rows;
            // the insert id is always reported as 0.
            return new OkResponse(connection, Math.max(st.getUpdateCount(), 0), 0);
        } catch (SQLException e) {
            return error(e);
        }
    }
}
