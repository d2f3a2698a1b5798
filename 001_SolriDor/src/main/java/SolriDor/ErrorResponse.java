/*
 * Sends one error packet through the context's response sink, with the server error's text encoded
 * in the session's configured charset.
 */
package SolriDor;

/** Answers with an error packet. */
final class ErrorResponse extends Response {
    private final ExecutionContext context;
    private final ServerError error;

    public ErrorResponse(ExecutionContext context, ServerError error) {
        this.context = context;
        this.error = error;
    }

    @Override
    public void execute() {
        context.getResponseSink().write(ProtocolPackets.errorPayload(error, context.getConfiguredCharset()));
    }
}
