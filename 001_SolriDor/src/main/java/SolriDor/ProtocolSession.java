/*
 * Handles the query step of one client session, turning each request into a response through a
 * RequestDispatcher and any exception into an error response.
 */
package SolriDor;

/** The session of one client of ProtocolServer: its commands go to a RequestDispatcher. */
final class ProtocolSession extends AbstractProtocolSession {
  private RequestDispatcher dispatcher;

  public ProtocolSession(ConnectionHost host, String connectionKey, Settings logger) {
    super(host, connectionKey, logger);
  }

  @Override
  protected Response executeQuery(Request request) {
    // Built on first use with the context the session holds at that point, then reused for every
    // later request.
    if (dispatcher == null) {
      dispatcher = new RequestDispatcher(context, logger);
    }
    try {
      return dispatcher.handle(request);
    } catch (Exception ex) {
      // The failure is logged at level 0 and returned as a general error carrying the exception's
      // message.
      logger.log(0, connectionKey, ErrorMessages.getMessage(ex));
      return new ErrorResponse(context, ServerError.GENERAL_ERROR.withMessage(ErrorMessages.getMessage(ex)));
    }
  }
}
