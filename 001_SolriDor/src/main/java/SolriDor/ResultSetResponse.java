/*
 * Turns a JDBC result into the wire packets of a result set. of() writes the column count, the
 * column definitions, one packet per row and a closing EOF into a single buffer, counting the
 * rows. execute() then hands the whole buffer to the session's response sink in one send. Each
 * add() opens a chunk tagged with the context's next chunk type, so packets must be added in
 * sending order.
 */
package SolriDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** Packets built in one LengthPrefixedBuffer, each with the next sequence id, and sent together. */
class ResultSetResponse extends Response {
    protected final ExecutionContext context;
    private final LengthPrefixedBuffer out;
    /**
     * Stays -1 unless of() built the response; there it counts the rows written.
     */
    private long rows = -1L;

    ResultSetResponse(ExecutionContext context) {
        this.context = context;
        out = new LengthPrefixedBuffer(16384, context);
    }

    void add(byte[] payload) throws IOException {
        out.startChunk(context.nextChunkType());
        out.write(payload, 0, payload.length);
    }

    /** A column definition for each column, then EOF; the binary protocol sends every column as a string. */
    void addColumns(ResultSetMetaData md, boolean binary) throws IOException, SQLException {
        for (int i = 1; i <= md.getColumnCount(); i++) {
            add(ProtocolPackets.columnDefinition(context.getSession().database == null ? "" : context.getSession().database.getName(),
                md.getTableName(i), md.getColumnLabel(i), binary ? Types.VARCHAR : md.getColumnType(i),
                context.getConfiguredCharsetCode(), context.getConfiguredCharset(), false));
        }
        add(ProtocolPackets.eofPayload());
    }

    /** Column count, columns, EOF, the rows as text (or binary protocol rows), EOF. */
    static ResultSetResponse of(ExecutionContext context, ResultSet rs, boolean binary) throws IOException, SQLException {
        ResultSetResponse r = new ResultSetResponse(context);
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        ProtocolPackets.writeLength(p, n);
        r.add(p.toByteArray());
        r.addColumns(md, binary);
        r.rows = 0;
        while (rs.next()) {
            p.reset();
            // One bit per column plus two reserved bits. For 7 columns, (7+9)/8 = 2 bytes; column
            // 1 maps to byte 0 bit 2 and column 7 to byte 1 bit 0.
            byte[] nulls = new byte[(n + 9) / 8];
            if (binary) {
                // A zero header byte and a zeroed bitmap hold the place. The null bits are only
                // known after the columns are read, so the filled bitmap is copied over the
                // placeholder at offset 1 afterwards.
                p.write(0);
                p.write(nulls, 0, nulls.length);
            }
            for (int i = 1; i <= n; i++) {
                // Columns of protocol type 252 are read as raw bytes; the others are read as
                // strings and encoded in the configured charset.
                boolean bytes = ProtocolPackets.typeOf(md.getColumnType(i)) == 252;
                byte[] v = bytes ? rs.getBytes(i) : null;
                String s = bytes ? null : rs.getString(i);
                if (v == null && s == null) {
                    if (binary) {
                        nulls[(i + 1) / 8] |= (byte) (1 << ((i + 1) % 8));
                    } else {
                        p.write(0xfb);
                    }
                } else {
                    if (v == null) {
                        v = s.getBytes(context.getConfiguredCharset());
                    }
                    ProtocolPackets.writeLength(p, v.length);
                    p.write(v, 0, v.length);
                }
            }
            byte[] row = p.toByteArray();
            if (binary) {
                System.arraycopy(nulls, 0, row, 1, nulls.length);
            }
            r.add(row);
            r.rows++;
        }
        rs.close();
        r.add(ProtocolPackets.eofPayload());
        return r;
    }

    @Override
    public void execute() {
        try {
            context.getResponseSink().send(out.toByteArray(), out.getSize());
        } catch (IOException e) {
            // execute() declares no checked exceptions, so a failed write escapes unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public long getResultCount() {
        return rows;
    }
}
