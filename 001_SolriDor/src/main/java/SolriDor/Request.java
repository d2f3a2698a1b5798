/*
 * Wraps one raw command packet. parse takes the first byte as the command code and keeps the whole
 * payload. getArgument decodes the text after the code with the given charset, and getCommandName
 * maps a code to a name for messages.
 */
package SolriDor;

import java.nio.charset.Charset;

/** One command packet: the command code and its argument. */
final class Request {
    /**
     * Indexed by command code, so the order must match the codes: code 3 maps to COM_QUERY.
     */
    private static final String[] NAMES = {"COM_SLEEP", "COM_QUIT", "COM_INIT_DB", "COM_QUERY", "COM_FIELD_LIST",
        "COM_CREATE_DB", "COM_DROP_DB", "COM_REFRESH", "COM_SHUTDOWN", "COM_STATISTICS", "COM_PROCESS_INFO",
        "COM_CONNECT", "COM_PROCESS_KILL", "COM_DEBUG", "COM_PING", "COM_TIME", "COM_DELAYED_INSERT",
        "COM_CHANGE_USER", "COM_BINLOG_DUMP", "COM_TABLE_DUMP", "COM_CONNECT_OUT", "COM_REGISTER_SLAVE",
        "COM_STMT_PREPARE", "COM_STMT_EXECUTE", "COM_STMT_SEND_LONG_DATA", "COM_STMT_CLOSE", "COM_STMT_RESET",
        "COM_SET_OPTION", "COM_STMT_FETCH", "COM_DAEMON", "COM_BINLOG_DUMP_GTID", "COM_RESET_CONNECTION"};

    private final int type;
    private final byte[] payload;
    private final Charset charset;

    private Request(int type, byte[] payload, Charset charset) {
        this.type = type;
        this.payload = payload;
        this.charset = charset;
    }

    public static Request parse(byte[] payload, Charset charset) throws QueryParseException {
        if (payload.length == 0) {
            throw new QueryParseException("The packet holds no command.");
        }
        // The mask reads the code as unsigned, so it is 0..255 and never a negative index into
        // NAMES.
        return new Request(payload[0] & 0xff, payload, charset);
    }

    public int getType() {
        return type;
    }

    /** The text after the command code, up to a NUL (COM_FIELD_LIST sends "table\0wildcard"). */
    public String getArgument() {
        // Starts after the code byte. A packet holding only the code gives an empty string, and
        // {3,'a','b'} with no NUL gives "ab".
        int end = 1;
        while (end < payload.length && payload[end] != 0) {
            end++;
        }
        return new String(payload, 1, end - 1, charset);
    }

    /** The whole packet, for the commands whose argument is binary. */
    byte[] getPayload() {
        return payload;
    }

    public static String getCommandName(int type) {
        return type < NAMES.length ? NAMES[type] : "COM_" + type;
    }
}
