/*
 * Appends one chunk to a parameter's long data. The execute handler later binds that data in place
 * of an inline value, and the reply payload is empty.
 */
package SolriDor;

import java.io.ByteArrayOutputStream;

/** COM_STMT_SEND_LONG_DATA: adds a piece of a parameter's value; no reply. */
final class StatementSendLongDataHandler extends CommandHandler {
    private final Registry registry;

    public StatementSendLongDataHandler(ExecutionContext connection, Settings logger, Registry registry) {
        super(connection, logger);
        this.registry = registry;
    }

    @Override
    public Response handle(Request request) {
        byte[] b = request.getPayload();
        Registry.Entry e = registry.get((int) ProtocolPackets.readInt(b, 1, 4));
        // The 2-byte parameter index starts at byte 5; the chunk runs from byte 7 to the end of
        // the payload.
        int param = (int) ProtocolPackets.readInt(b, 5, 2);
        // An unknown statement, or an index at or past the parameter count, is dropped without
        // error. Chunks for one parameter are joined in arrival order: "ab" then "cd" gives
        // "abcd".
        if (e != null && param < e.params) {
            if (e.longData[param] == null) {
                e.longData[param] = new ByteArrayOutputStream();
            }
            e.longData[param].write(b, 7, b.length - 7);
        }
        return new PacketResponse(new byte[0], connection.getResponseSink());
    }
}
