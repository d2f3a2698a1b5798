/*
 * Calls run in order: buildHandshake sends the scramble and sets the phase to SentScramble.
 * handleHandshakeResponse then either checks credentials or returns an auth switch and sets
 * AuthSwitch, and handleAuthSwitch handles the client's answer to that switch. check looks the
 * user up in the catalog and leaves the phase at Authenticated or Idle. setLogger must run before
 * check, because check logs every failure.
 */
package SolriDor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The login of one connection: the initial handshake with a 20-byte scramble, the client's
 * handshake response, an auth switch when the client names another plugin, and the
 * mysql_native_password check of the account's stored password (PasswordCodec).
 */
final class Authenticator {
    static final String NATIVE_PASSWORD = "mysql_native_password";
    private static final SecureRandom RANDOM = new SecureRandom();
    // long password, found rows, long flag, connect with db, protocol 4.1, transactions,
    // secure connection, plugin auth
    private static final int CAPABILITIES = 0x1 | 0x2 | 0x4 | 0x8 | 0x200 | 0x2000 | 0x8000 | 0x80000;
    private static final int CLIENT_SSL = 0x800;

    private final String key;
    private final ConnectionState state;
    private final ConnectionHost host;
    private final byte[] scramble = new byte[20];
    private final String plugin = NATIVE_PASSWORD;
    private Settings logger;
    private AuthState phase = AuthState.Idle;
    private PacketChannel channel;
    private String userName;
    private String database;
    private byte[] credentials;

    public Authenticator(String key, ConnectionState state, ConnectionHost host) {
        this.key = key;
        this.state = state;
        this.host = host;
        for (int i = 0; i < scramble.length; i++) {
            // Each byte is 1 to 127 and never 0, so no scramble byte can be mistaken for the NUL
            // terminators that surround it in the packets.
            scramble[i] = (byte) (1 + RANDOM.nextInt(127));
        }
    }

    /** The plugin whose scramble reply the server checks; only mysql_native_password is known. */
    public void setAuthOptions(String plugin) {
        // A null plugin or the native name is accepted, and any other name throws. Nothing is
        // stored because the plugin is fixed.
        if (plugin != null && !plugin.equals(NATIVE_PASSWORD)) {
            throw new IllegalArgumentException("Unsupported authentication plugin '" + plugin + "'.");
        }
    }

    public void setLogger(Settings logger) {
        this.logger = logger;
    }

    public AuthState getPhase() {
        return phase;
    }

    /** The initial handshake packet (protocol 10); the server version comes from the handshake options. */
    public byte[] buildHandshake(int sequence, int connectionId, boolean ssl, String serverVersion) {
        EncodingInfo charset = EncodingInfo.forName(state.properties.get(EncodingKeys.CHARSET));
        // The low 16 capability bits are 0xA20F, or 0xAA0F with SSL; the high 16 bits, 0x0008 for
        // plugin auth, are written further down.
        int caps = CAPABILITIES | (ssl ? CLIENT_SSL : 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(10);
        out.writeBytes((serverVersion == null ? "8.0.36" : serverVersion).getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        ProtocolPackets.writeInt(out, connectionId, 4);
        // The scramble is sent in two pieces: its first 8 bytes here, then its last 12 after the
        // 10 zero reserved bytes. Its declared length is 21, counting the trailing NUL.
        out.write(scramble, 0, 8);
        out.write(0);
        ProtocolPackets.writeInt(out, caps, 2);
        out.write(charset == null ? 8 : charset.getCode());
        ProtocolPackets.writeInt(out, ProtocolPackets.SERVER_STATUS_AUTOCOMMIT, 2);
        ProtocolPackets.writeInt(out, caps >>> 16, 2);
        out.write(scramble.length + 1);
        out.write(new byte[10], 0, 10);
        out.write(scramble, 8, 12);
        out.write(0);
        out.writeBytes(plugin.getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        phase = AuthState.SentScramble;
        return ProtocolPackets.frame((byte) sequence, out.toByteArray());
    }

    /** Reads the client's handshake response (protocol 4.1); answers OK, an auth switch request or access denied. */
    public byte[] handleHandshakeResponse(byte[] payload, VariableScope scope, PacketChannel channel) {
        this.channel = channel;
        Charset cs = ProtocolCharsets.DEFAULT_CHARSET;
        int caps = (int) ProtocolPackets.readInt(payload, 0, 4);
        // Skips the fixed 4.1 fields after the capabilities (a 4-byte max packet size, 1 charset
        // byte and 23 reserved bytes), so the NUL-terminated user name starts at offset 32.
        int pos = 32;
        int end = indexOfNul(payload, pos);
        userName = new String(payload, pos, end - pos, cs);
        pos = end + 1;
        // one length byte (secure connection), which a length-encoded length under 251 also is
        int n = payload[pos] & 0xff;
        pos++;
        credentials = new byte[n];
        System.arraycopy(payload, pos, credentials, 0, n);
        pos += n;
        // A database is read only when the client sets connect-with-db (0x8) and bytes remain; an
        // empty name yields null.
        if ((caps & 0x8) != 0 && pos < payload.length) {
            end = indexOfNul(payload, pos);
            database = end > pos ? new String(payload, pos, end - pos, cs) : null;
            pos = end + 1;
        }
        String clientPlugin = null;
        if ((caps & 0x80000) != 0 && pos < payload.length) {
            end = indexOfNul(payload, pos);
            clientPlugin = new String(payload, pos, end - pos, cs);
        }
        // A different client plugin triggers a 0xfe switch packet carrying the same scramble, and
        // the client's reply then goes to handleAuthSwitch. A matching or absent plugin name leads
        // straight to the check.
        if (clientPlugin != null && !clientPlugin.equals(plugin)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0xfe);
            out.writeBytes(plugin.getBytes(StandardCharsets.US_ASCII));
            out.write(0);
            out.write(scramble, 0, scramble.length);
            out.write(0);
            phase = AuthState.AuthSwitch;
            return channel.frame(out.toByteArray());
        }
        return check();
    }

    /** Reads the scramble reply sent after an auth switch request. */
    public byte[] handleAuthSwitch(byte[] payload) {
        // The whole packet payload is the scramble reply.
        credentials = payload;
        return check();
    }

    private byte[] check() {
        AccountEntry account = state.catalog.findAccount(userName);
        boolean ok = false;
        try {
            // An unknown account fails without calling the codec, and an exception from verify is
            // logged and counts as a failure.
            ok = account != null && new PasswordCodec(credentials, scramble, account.getPassword(), null).verify();
        } catch (Exception e) {
            logger.log(0, key, ErrorMessages.getMessage(e));
        }
        if (ok) {
            phase = AuthState.Authenticated;
            return channel.frame(ProtocolPackets.okPayload(0, 0));
        }
        phase = AuthState.Idle;
        // The message says YES whenever any credential bytes were sent.
        String message = StringUtils.format("Access denied for user '{0}'@'{1}' (using password: {2})", userName,
            host.getClientAddress(key), credentials.length > 0 ? "YES" : "NO");
        logger.log(0, key, message);
        return channel.frame(ProtocolPackets.errorPayload(ServerError.ACCESS_DENIED.withMessage(message),
            ProtocolCharsets.DEFAULT_CHARSET));
    }

    public String getUserName() {
        return userName;
    }

    public String getDatabase() {
        return database;
    }

    public Object getCredentials() {
        return credentials;
    }

    private static int indexOfNul(byte[] b, int pos) {
        // Returns b.length when there is no NUL, so the caller reads to the end of the packet.
        while (pos < b.length && b[pos] != 0) {
            pos++;
        }
        return pos;
    }
}
