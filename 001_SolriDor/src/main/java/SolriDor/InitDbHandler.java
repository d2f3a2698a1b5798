/*
 * Switches the connection's current database for a COM_INIT_DB request and answers with either an
 * error packet or an OK.
 */
package SolriDor;

/** COM_INIT_DB: makes the named database of the catalog the current one. */
final class InitDbHandler extends CommandHandler {
    public InitDbHandler(ExecutionContext connection, Settings logger) {
        super(connection, logger);
    }

    @Override
    public Response handle(Request request) {
        String name = request.getArgument();
        // An unknown name returns error 1049 with SQLSTATE 42000 and leaves the session's database
        // unchanged.
        if (!connection.useDatabase(name)) {
            return new ErrorResponse(connection, new ServerError(1049, "42000",
                StringUtils.format("Unknown database '{0}'.", name)));
        }
        connection.getSession().database = connection.getSchemaProvider().getDatabase(name);
        return new OkResponse(connection, 0, 0);
    }
}
