/*
 * Runs a registered prepared statement with the parameter values carried by one execute packet. It
 * finds the entry by its id, then reads the payload in order: the null bitmap, the optional type
 * list, then the values. Each parameter is bound from long data gathered earlier or decoded by its
 * type. Once executed, it answers with binary rows or an OK. Types stored in the entry survive
 * between executions, while long data is cleared after every attempt.
 */
package SolriDor;

import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** COM_STMT_EXECUTE: binds the binary parameters, runs the statement and answers in the binary protocol. */
final class StatementExecuteHandler extends CommandHandler {
    private final Registry registry;

    public StatementExecuteHandler(ExecutionContext connection, Settings logger, Registry registry) {
        super(connection, logger);
        this.registry = registry;
    }

    @Override
    public Response handle(Request request) throws Exception {
        byte[] b = request.getPayload();
        // The statement id follows the command byte. An id that was never prepared or has been
        // closed gets an error reply.
        Registry.Entry e = registry.get((int) ProtocolPackets.readInt(b, 1, 4));
        if (e == null) {
            return new ErrorResponse(connection, new ServerError(1243, "HY000", "Unknown prepared statement handler given to mysqld_stmt_execute"));
        }
        PreparedStatement ps = e.statement;
        Charset cs = connection.getCharset();
        // The header is 10 bytes: command byte, 4-byte id, flags byte and 4-byte iteration count.
        // So the null bitmap starts at offset 10.
        int pos = 10;
        try {
            if (e.params > 0) {
                int nulls = pos;
                // The bitmap has one bit per parameter, rounded up to whole bytes: 10 parameters
                // take (10+7)/8 = 2 bytes. The byte right after it is the new-params-bound flag.
                pos += (e.params + 7) / 8;
                // Only when the flag is 1 does a 2-byte type entry per parameter follow; its low
                // byte goes into e.types. Otherwise the types stored by an earlier execute are
                // reused.
                if (b[pos++] == 1) {
                    for (int i = 0; i < e.params; i++, pos += 2) {
                        e.types[i] = b[pos] & 0xff;
                    }
                }
                for (int i = 0; i < e.params; i++) {
                    // Parameter i is null when bit i%8 of bitmap byte i/8 is set; for i=9 that is
                    // bit 1 of the second byte. Null and long-data parameters take no bytes from
                    // the value area, so pos stays put.
                    if ((b[nulls + i / 8] & (1 << (i % 8))) != 0) {
                        ps.setNull(i + 1, java.sql.Types.NULL);
                    } else if (e.longData[i] != null) {
                        ps.setString(i + 1, new String(e.longData[i].toByteArray(), cs));
                    } else {
                        // bind returns the position after the value it read, so values must be
                        // consumed strictly in parameter order.
                        pos = bind(ps, i + 1, e.types[i], b, pos, cs);
                    }
                }
            }
            if (ps.execute()) {
                return ResultSetResponse.of(connection, ps.getResultSet(), true);
            }
            // getUpdateCount gives -1 when there is no count, so it is clamped to 0 for the
            // affected-rows field.
            return new OkResponse(connection, Math.max(ps.getUpdateCount(), 0), 0);
        } catch (SQLException ex) {
            return error(ex);
        } finally {
            // Runs on success and on failure alike. Long data belongs to one execution, so the
            // next execute starts with empty slots.
            e.longData = new java.io.ByteArrayOutputStream[e.params];
        }
    }

    /** Sets one parameter from its binary value; returns the position after it. */
    private static int bind(PreparedStatement ps, int index, int type, byte[] b, int pos, Charset cs) throws SQLException {
        // Codes follow the MySQL binary protocol. The integer and floating cases read 1, 2, 4 or 8
        // bytes and return pos advanced by that width.
        switch (type) {
            case 1: ps.setLong(index, b[pos]); return pos + 1;
            case 2: case 13: ps.setLong(index, (short) ProtocolPackets.readInt(b, pos, 2)); return pos + 2;
            case 3: case 9: ps.setLong(index, (int) ProtocolPackets.readInt(b, pos, 4)); return pos + 4;
            case 8: ps.setLong(index, ProtocolPackets.readInt(b, pos, 8)); return pos + 8;
            case 4: ps.setFloat(index, Float.intBitsToFloat((int) ProtocolPackets.readInt(b, pos, 4))); return pos + 4;
            case 5: ps.setDouble(index, Double.longBitsToDouble(ProtocolPackets.readInt(b, pos, 8))); return pos + 8;
            case 7: case 10: case 12: {
                // A length byte of 0, 4, 7 or 11 comes first, and only the fields it covers are
                // read: year (2 bytes), month, day, hour, minute, second (1 each), microseconds
                // (4). The rest stay 0. For example, length 4 with 2024, 5, 6 gives "2024-05-06
                // 00:00:00.000000" and returns pos + 5.
                int n = b[pos] & 0xff;
                int[] f = new int[7];
                int[] w = {2, 1, 1, 1, 1, 1, 4};
                for (int k = 0, p = pos + 1; k < 7 && p < pos + 1 + n; p += w[k], k++) {
                    f[k] = (int) ProtocolPackets.readInt(b, p, w[k]);
                }
                ps.setString(index, String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", f[0], f[1], f[2], f[3], f[4], f[5], f[6]));
                return pos + 1 + n;
            }
            case 11: {
                int n = b[pos] & 0xff;
                // The layout is a sign byte, 4-byte days, then 1-byte hours, minutes and seconds.
                // Days fold into hours, so 1 day and 2 hours print as 26; a length of 0 gives zero
                // time.
                long hours = n == 0 ? 0 : ProtocolPackets.readInt(b, pos + 2, 4) * 24 + (b[pos + 6] & 0xff);
                String t = n == 0 ? "00:00:00" : String.format("%s%02d:%02d:%02d", b[pos + 1] != 0 ? "-" : "", hours, b[pos + 7], b[pos + 8]);
                ps.setString(index, t);
                return pos + 1 + n;
            }
            default: {
                // Other types are length-encoded: a first byte below 0xfc is the length itself,
                // while 0xfc, 0xfd or 0xfe announce a 2-, 3- or 8-byte length. A first byte of 5
                // copies 5 bytes and returns pos + 6.
                long n = b[pos] & 0xff;
                int head = 1;
                if (n == 0xfc) {
                    n = ProtocolPackets.readInt(b, pos + 1, 2);
                    head = 3;
                } else if (n == 0xfd) {
                    n = ProtocolPackets.readInt(b, pos + 1, 3);
                    head = 4;
                } else if (n == 0xfe) {
                    n = ProtocolPackets.readInt(b, pos + 1, 8);
                    head = 9;
                }
                byte[] v = java.util.Arrays.copyOfRange(b, pos + head, pos + head + (int) n);
                // These four codes are bound as raw bytes; any other type is decoded as text in
                // the connection charset.
                if (type >= 249 && type <= 252) {
                    ps.setBytes(index, v);
                } else {
                    ps.setString(index, new String(v, cs));
                }
                return pos + head + (int) n;
            }
        }
    }
}
