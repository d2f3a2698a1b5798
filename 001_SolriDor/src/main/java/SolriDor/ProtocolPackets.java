/*
 * Builds the byte payloads of the MySQL client/server protocol and wraps them in its four-byte
 * packet header. A caller builds a payload with okPayload, eofPayload, columnDefinition or
 * errorPayload, then frames it with the sequence number of the exchange; errorPacket does both
 * steps at once. Integers go out little-endian through writeInt, and counts and strings use the
 * length-encoded forms of writeLength and writeString.
 */
package SolriDor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.sql.Types;

/** Builds the payloads of the client/server protocol: OK, EOF, error, column definitions, values. */
final class ProtocolPackets {
    /** The default largest packet the server reads (max_allowed_packet). */
    public static long DEFAULT_MAX_PACKET_LENGTH = 16777216L;
    /**
     * Sent as the status flags of both the OK and the EOF payloads built here.
     */
    static final int SERVER_STATUS_AUTOCOMMIT = 2;

    static byte[] frame(byte sequence, byte[] payload) {
        // The header holds the payload length in three little-endian bytes, then the sequence: a
        // 300-byte payload gets 2C 01 00 before the sequence byte. Lengths of 16777216 or more do
        // not fit in these three bytes.
        byte[] b = new byte[payload.length + 4];
        b[0] = (byte) payload.length;
        b[1] = (byte) (payload.length >>> 8);
        b[2] = (byte) (payload.length >>> 16);
        b[3] = sequence;
        System.arraycopy(payload, 0, b, 4, payload.length);
        return b;
    }

    public static byte[] errorPacket(byte sequence, ServerError error, Charset charset) {
        return frame(sequence, errorPayload(error, charset));
    }

    static byte[] errorPayload(ServerError error, Charset charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0xff marks an error packet; then come the two-byte error code, '#', the SQLSTATE and the
        // message, which String.valueOf writes as "null" when it is null.
        out.write(0xff);
        writeInt(out, error.code, 2);
        out.write('#');
        out.writeBytes(error.sqlState.getBytes(charset));
        out.writeBytes(String.valueOf(error.getMessage()).getBytes(charset));
        return out.toByteArray();
    }

    static byte[] okPayload(long affectedRows, long lastInsertId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0 marks OK; affected rows and last insert id are length-encoded, then the status flags
        // and a zero warning count, two bytes each.
        out.write(0);
        writeLength(out, affectedRows);
        writeLength(out, lastInsertId);
        writeInt(out, SERVER_STATUS_AUTOCOMMIT, 2);
        writeInt(out, 0, 2);
        return out.toByteArray();
    }

    static byte[] eofPayload() {
        // 0xfe, two zero bytes of warning count, then the status flags as a two-byte little-endian
        // value.
        return new byte[] {(byte) 0xfe, 0, 0, SERVER_STATUS_AUTOCOMMIT, 0};
    }

    /** A column definition (protocol 4.1); COM_FIELD_LIST adds the default value, sent as NULL. */
    static byte[] columnDefinition(String database, String table, String name, int jdbcType, int charsetCode,
                                   Charset charset, boolean fieldList) {
        int type = typeOf(jdbcType);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "def" is the catalog; table and name are each written twice, once as the alias and once
        // as the original name.
        writeString(out, "def", charset);
        writeString(out, database, charset);
        writeString(out, table, charset);
        writeString(out, table, charset);
        writeString(out, name, charset);
        writeString(out, name, charset);
        // 12 is the length of the fixed part that follows: charset 2, column length 4, type 1,
        // flags 2, decimals 1 and filler 2.
        out.write(0x0c);
        // Columns of type 252, which typeOf gives the binary JDBC types, send 63, length 0xffffff
        // and flag 0x80 in place of the session's charset code, 0xffff and no flags.
        writeInt(out, type == 252 ? 63 : charsetCode, 2);
        writeInt(out, type == 252 ? 0xffffff : 0xffff, 4);
        out.write(type);
        writeInt(out, type == 252 ? 0x80 : 0, 2);
        // Type 5, the floating-point JDBC types, sends 31 as its decimals; every other type sends
        // 0.
        out.write(type == 5 ? 31 : 0);
        writeInt(out, 0, 2);
        if (fieldList) {
            // Only COM_FIELD_LIST replies carry the default value, always written as the NULL
            // marker.
            out.write(0xfb);
        }
        return out.toByteArray();
    }

    /** The protocol's column type for a JDBC type. */
    static int typeOf(int jdbcType) {
        // Any JDBC type not listed below, the character types among them, maps to 253.
        switch (jdbcType) {
            case Types.BOOLEAN: case Types.BIT: case Types.TINYINT: return 1;
            case Types.SMALLINT: return 2;
            case Types.INTEGER: return 3;
            case Types.BIGINT: return 8;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return 5;
            case Types.DECIMAL: case Types.NUMERIC: return 246;
            case Types.DATE: return 10;
            case Types.TIME: return 11;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return 12;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return 252;
            default: return 253;
        }
    }

    /** A little-endian integer of n bytes. */
    static long readInt(byte[] b, int pos, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            // Masking with 0xff stops a negative byte from sign-extending; bytes 2C 01 00 read
            // with n = 3 give 300.
            v |= (long) (b[pos + i] & 0xff) << (8 * i);
        }
        return v;
    }

    static void writeInt(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // ByteArrayOutputStream.write keeps only the low eight bits, so each pass emits the
            // next byte, lowest first, and a value wider than bytes is cut to its low bytes.
            out.write((int) (value >>> (8 * i)));
        }
    }

    /** A length-encoded integer. */
    static void writeLength(ByteArrayOutputStream out, long n) {
        // Below 251 the value is its own single byte; from 251 up it needs a prefix, since 0xfb to
        // 0xfe serve as markers. 300 becomes FC 2C 01.
        if (n < 251) {
            out.write((int) n);
        } else if (n < 0x10000) {
            out.write(0xfc);
            writeInt(out, n, 2);
        } else if (n < 0x1000000) {
            out.write(0xfd);
            writeInt(out, n, 3);
        } else {
            out.write(0xfe);
            writeInt(out, n, 8);
        }
    }

    /** A length-encoded string, or NULL (0xFB) for null. */
    static void writeString(ByteArrayOutputStream out, String s, Charset charset) {
        // Null is the single byte 0xfb, which a length never starts with, because lengths of 251
        // and over begin with 0xfc, 0xfd or 0xfe.
        if (s == null) {
            out.write(0xfb);
            return;
        }
        byte[] b = s.getBytes(charset);
        writeLength(out, b.length);
        out.writeBytes(b);
    }
}
