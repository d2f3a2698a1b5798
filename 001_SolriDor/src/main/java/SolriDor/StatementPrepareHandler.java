/*
 * Prepares the request text on the connection, registers the statement under a new id and sends
 * the prepare OK packet. After it come one placeholder definition per parameter, then the result's
 * column definitions. When requireDatabase answers, its response is returned and nothing is
 * prepared.
 */
package SolriDor;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** COM_STMT_PREPARE: prepares the text on the current database and registers the statement. */
final class StatementPrepareHandler extends CommandHandler {
    private final Registry registry;

    public StatementPrepareHandler(ExecutionContext connection, Settings logger, Registry registry) {
        super(connection, logger);
        this.registry = registry;
    }

    @Override
    public Response handle(Request request) throws Exception {
        Response none = requireDatabase();
        if (none != null) {
            return none;
        }
        PreparedStatement ps;
        int params;
        ResultSetMetaData md;
        try {
            // A failure while preparing or reading the parameter count or metadata becomes an
            // error reply, and nothing is registered.
            ps = connection.getConnection().prepareStatement(request.getArgument());
            params = ps.getParameterMetaData().getParameterCount();
            md = ps.getMetaData();
        } catch (SQLException e) {
            return error(e);
        }
        // getMetaData may return null when the statement yields no columns; that counts as 0
        // columns.
        int columns = md == null ? 0 : md.getColumnCount();
        int id = registry.add(new Registry.Entry(ps, params));
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // OK layout: status 0, 4-byte id, 2-byte column count, 2-byte parameter count, a filler
        // byte, and a 2-byte warning count of 0.
        p.write(0);
        ProtocolPackets.writeInt(p, id, 4);
        ProtocolPackets.writeInt(p, columns, 2);
        ProtocolPackets.writeInt(p, params, 2);
        p.write(0);
        ProtocolPackets.writeInt(p, 0, 2);
        ResultSetResponse r = new ResultSetResponse(connection);
        r.add(p.toByteArray());
        if (params > 0) {
            for (int i = 0; i < params; i++) {
                // Every parameter is described the same way, as a VARCHAR named "?", because its
                // type arrives only at execute. The list ends with an EOF packet.
                r.add(ProtocolPackets.columnDefinition("", "", "?", Types.VARCHAR, connection.getConfiguredCharsetCode(),
                    connection.getConfiguredCharset(), false));
            }
            r.add(ProtocolPackets.eofPayload());
        }
        if (columns > 0) {
            r.addColumns(md, true);
        }
        return r;
    }
}
