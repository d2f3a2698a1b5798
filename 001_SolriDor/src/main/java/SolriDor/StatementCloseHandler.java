/*
 * Removes the statement named by the id in payload bytes 1 to 4 from the registry and closes it.
 * An unknown id is ignored. In both cases the handler returns a response with an empty payload.
 */
package SolriDor;

/** COM_STMT_CLOSE: drops a prepared statement; no reply. */
final class StatementCloseHandler extends CommandHandler {
    private final Registry registry;

    public StatementCloseHandler(ExecutionContext connection, Settings logger, Registry registry) {
        super(connection, logger);
        this.registry = registry;
    }

    @Override
    public Response handle(Request request) throws Exception {
        Registry.Entry e = registry.remove((int) ProtocolPackets.readInt(request.getPayload(), 1, 4));
        if (e != null) {
            e.statement.close();
        }
        return new PacketResponse(new byte[0], connection.getResponseSink());
    }
}
