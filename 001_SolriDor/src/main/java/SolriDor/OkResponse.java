/*
 * Holds the counts from a finished statement and, on execute, writes them as an OK payload to the
 * context's response sink. The affected-row count also serves as the result count.
 */
package SolriDor;

/** Answers with an OK packet: affected rows and the last insert id. */
final class OkResponse extends Response {
    private final ExecutionContext context;
    private final long affectedRows;
    private final long lastInsertId;

    public OkResponse(ExecutionContext context, long affectedRows, long lastInsertId) {
        this.context = context;
        this.affectedRows = affectedRows;
        this.lastInsertId = lastInsertId;
    }

    @Override
    public void execute() {
        // The sink is fetched from the context at execute time, not at construction.
        context.getResponseSink().write(ProtocolPackets.okPayload(affectedRows, lastInsertId));
    }

    @Override
    public long getResultCount() {
        return affectedRows;
    }
}
