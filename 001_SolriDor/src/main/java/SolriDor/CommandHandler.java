package SolriDor;

/** The base of the command handlers: the session's execution context and the server log. */
abstract class CommandHandler implements Handler {
    protected final ExecutionContext connection;
    protected final Settings logger;

    public CommandHandler(ExecutionContext connection, Settings logger) {
        this.connection = connection;
        this.logger = logger;
    }

    @Override
    public abstract Response handle(Request request) throws Exception;

    /** Error 1046 when no database is selected, else null. */
    protected Response requireDatabase() {
        return connection.getConnection() != null ? null
            : new ErrorResponse(connection, new ServerError(1046, "3D000", "No database selected"));
    }

    /** An SQL error of the database as the protocol's error. */
    protected Response error(java.sql.SQLException e) {
        return new ErrorResponse(connection, new ServerError(ServerError.GENERAL_ERROR.code,
            e.getSQLState() != null ? e.getSQLState() : ServerError.GENERAL_ERROR.sqlState, e.getMessage()));
    }
}
