/*
 * Routes each request to a handler chosen by its type code in a fixed 127-slot table filled once
 * in the constructor. Codes with a dedicated handler go to it; every other code, including codes
 * past the table and empty slots, goes to the shared default handler at the last index. The
 * statement handlers share one Registry held by this dispatcher.
 */
package SolriDor;

/**
 * Dispatches a request to the handler registered for its type code.
 */
final class RequestDispatcher implements Handler {

    private final ExecutionContext context;
    private final Registry registry = new Registry();
    private Settings settings;
    /**
     * Slots 29, 30 and 32 to 125 are left null; handle sends those codes to the default slot.
     */
    private Handler[] handlers = new Handler[127];
    private static final int DEFAULT_INDEX = 126;

    public RequestDispatcher(final ExecutionContext context, final Settings settings) {
        this.context = context;
        this.settings = settings;
        this.registerHandlers();
    }

    private void registerHandlers() {

        DefaultHandler defaultHandler = new DefaultHandler(context, settings);
        handlers[0] = defaultHandler;
        handlers[1] = new QuitHandler(context, settings);
        handlers[2] = new InitDbHandler(context, settings);
        handlers[3] = new QueryHandler(context, settings);
        handlers[4] = new FieldListCommandHandler(context, settings);
        // Type codes without a dedicated handler use the default handler.
        handlers[5] = defaultHandler;
        handlers[6] = defaultHandler;
        handlers[7] = defaultHandler;
        handlers[8] = defaultHandler;
        handlers[9] = defaultHandler;
        handlers[10] = defaultHandler;
        handlers[11] = defaultHandler;
        handlers[12] = defaultHandler;
        handlers[13] = defaultHandler;
        handlers[14] = defaultHandler;
        handlers[15] = defaultHandler;
        handlers[16] = defaultHandler;
        handlers[17] = defaultHandler;
        handlers[18] = defaultHandler;
        handlers[19] = defaultHandler;
        handlers[20] = defaultHandler;
        handlers[21] = defaultHandler;
        handlers[31] = defaultHandler;

        // The prepared-statement handlers all share this dispatcher's single registry.
        handlers[22] = new StatementPrepareHandler(context, settings, registry);
        handlers[23] = new StatementExecuteHandler(context, settings, registry);
        handlers[24] = new StatementSendLongDataHandler(context, settings, registry);
        handlers[25] = new StatementCloseHandler(context, settings, registry);
        handlers[26] = new StatementResetHandler(context, settings, registry);
        handlers[27] = defaultHandler;
        handlers[28] = defaultHandler;

        // handle falls back to this slot both for codes of 127 or more and for empty slots.
        handlers[DEFAULT_INDEX] = defaultHandler;      // last

    }


    @Override
    public Response handle(final Request request) throws Exception {
        Handler handler;
        // For example, type 200 is past the table and type 40 hits a null slot; both end at the
        // default handler.
        if (request.getType() >= handlers.length) {
            handler = handlers[DEFAULT_INDEX];
        } else {
            handler = handlers[request.getType()];
        }

        if (null == handler) {
            handler = handlers[DEFAULT_INDEX];
        }

        return handler.handle(request);
    }
}
