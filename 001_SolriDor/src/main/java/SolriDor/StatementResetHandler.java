/*
 * Finds the statement by the id in payload bytes 1 to 4 and replaces its long-data slots with a
 * fresh array sized to its parameter count, then answers OK. An unknown id gets an error reply.
 * The prepared statement and its stored types stay registered.
 */
package SolriDor;

/** COM_STMT_RESET: forgets the long data sent for a prepared statement. */
final class StatementResetHandler extends CommandHandler {
    private final Registry registry;

    public StatementResetHandler(ExecutionContext connection, Settings logger, Registry registry) {
        super(connection, logger);
        this.registry = registry;
    }

    @Override
    public Response handle(Request request) {
        Registry.Entry e = registry.get((int) ProtocolPackets.readInt(request.getPayload(), 1, 4));
        if (e == null) {
            return new ErrorResponse(connection, new ServerError(1243, "HY000", "Unknown prepared statement handler given to mysqld_stmt_reset"));
        }
        e.longData = new java.io.ByteArrayOutputStream[e.params];
        return new OkResponse(connection, 0, 0);
    }
}
