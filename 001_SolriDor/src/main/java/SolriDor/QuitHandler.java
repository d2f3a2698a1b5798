/*
 * Answers COM_QUIT with a response whose only action, when executed, is to disconnect, so nothing
 * is written back.
 */
package SolriDor;

/** COM_QUIT: closes the connection without a reply. */
final class QuitHandler extends CommandHandler {
    public QuitHandler(ExecutionContext connection, Settings logger) {
        super(connection, logger);
    }

    @Override
    public Response handle(Request request) {
        return new Response() {
            @Override
            public void execute() {
                connection.disconnect();
            }
        };
    }
}
