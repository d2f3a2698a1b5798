package SolriDor;

/** Commands without a handler of their own: COM_PING is answered OK, the others "Unknown command". */
final class DefaultHandler extends CommandHandler {
    public DefaultHandler(ExecutionContext connection, Settings logger) {
        super(connection, logger);
    }

    @Override
    public Response handle(Request request) {
        if (request.getType() == 14) {
            return new OkResponse(connection, 0, 0);
        }
        return new ErrorResponse(connection, new ServerError(1047, "08S01", "Unknown command"));
    }
}
