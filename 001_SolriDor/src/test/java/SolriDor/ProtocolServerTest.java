/*
 * Tests a server that speaks the MySQL/MariaDB wire protocol on a loopback port. The tests drive
 * it both through the mariadb command-line client and through the raw Client below, which writes
 * framed packets, answers the native-password scramble and collects reply packets by counting EOF
 * packets. One server instance is started before all tests and stopped after them, so databases
 * and tables created in one test remain visible to later ones. The last tests check the packet
 * reader, the length-prefixed write buffer and the password codec directly.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The wire-protocol server on a loopback port, with the mariadb client and a raw protocol client. */
class ProtocolServerTest {
    static ProtocolServer server;

    @BeforeAll
    static void start() throws Exception {
        // The tests connect on getPort() rather than on a fixed number, so the port passed here is
        // never used elsewhere.
        server = ProtocolServer.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static String mariadb(String user, String password, String db, String sql) throws Exception {
        // The password is joined directly to -p because the client takes it that way. Error output
        // is merged into standard output, so refusals appear in the returned text.
        Process p = new ProcessBuilder("mariadb", "-h", "127.0.0.1", "-P", String.valueOf(server.getPort()), "-u", user,
            "-p" + password, db, "-e", sql).redirectErrorStream(true).start();
        // All output is read before waitFor, so the process cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void mariadbClientLogsInRunsQueriesAndIsRefused() throws Exception {
        // The server reports the column names in upper case, and a NULL value comes back as the
        // text NULL in the tab-separated output.
        assertEquals("ID\tITEM\n1\tapple\n2\tNULL\n", mariadb("alice", "alice-pw", "shop",
            "create table j91(id int, item varchar(9)); insert into j91 values (1, 'apple'), (2, null); select * from j91 order by id"));
        assertEquals("ERROR 1045 (28000): Access denied for user 'alice'@'127.0.0.1' (using password: YES)\n",
            mariadb("alice", "wrong", "shop", "select 1"));
        assertEquals("ERROR 1049 (42000): Unknown database 'nope'.\n", mariadb("alice", "alice-pw", "nope", "select 1"));
        // The non-ASCII values round-trip, so both directions use UTF-8 text.
        assertEquals("A\tB\ncafé\t日本\n", mariadb("alice", "alice-pw", "test",
            "create table j91u(a varchar(9), b varchar(9)); insert into j91u values ('café', '日本'); select * from j91u"));
    }

    /** A client that speaks the protocol itself, to reach the commands the mariadb client does not send. */
    static final class Client implements AutoCloseable {
        /**
         * The socket, input and output streams belong to one Client and are released together in
         * close().
         */
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Client() throws Exception {
            socket = new Socket("127.0.0.1", server.getPort());
            // The ten-second read timeout makes a server that never answers fail the test instead
            // of hanging it.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        byte[] read() throws Exception {
            byte[] h = new byte[4];
            in.readFully(h);
            // A packet header is a 3-byte little-endian payload length followed by a sequence
            // byte. For example, the header 3,0,0,7 announces 3 payload bytes; the sequence byte
            // is read but discarded here.
            byte[] p = new byte[(h[0] & 0xff) | (h[1] & 0xff) << 8 | (h[2] & 0xff) << 16];
            in.readFully(p);
            return p;
        }

        void write(int seq, byte[] payload) throws Exception {
            // The header is written little-endian from the payload length, and payloads are
            // assumed to be under 16 MiB.
            out.write(new byte[] {(byte) payload.length, (byte) (payload.length >> 8), (byte) (payload.length >> 16), (byte) seq});
            out.write(payload);
            out.flush();
        }

        static byte[] token(String password, byte[] scramble) throws Exception {
            // An empty password sends an empty token, which the server reports as "using password:
            // NO".
            if (password.isEmpty()) {
                return new byte[0];
            }
            // This is the native-password reply: SHA1(password) XOR SHA1(scramble followed by
            // SHA1(SHA1(password))). The digest resets after each digest() call, so h3 hashes the
            // scramble followed by h2.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] h1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] h2 = sha1.digest(h1);
            sha1.update(scramble);
            byte[] h3 = sha1.digest(h2);
            for (int i = 0; i < h1.length; i++) {
                h1[i] ^= h3[i];
            }
            return h1;
        }

        /** The server's last reply to the login. */
        byte[] login(String user, String password, String db, String plugin) throws Exception {
            // The greeting's server version is a zero-terminated string starting at byte 1. After
            // its terminator come a 4-byte connection id and the first 8 scramble bytes, then
            // fixed fields, and the remaining 12 scramble bytes start 32 bytes past the
            // terminator.
            byte[] hs = read();
            int pos = 1;
            while (hs[pos] != 0) {
                pos++;
            }
            byte[] scramble = new byte[20];
            System.arraycopy(hs, pos + 5, scramble, 0, 8);
            System.arraycopy(hs, pos + 32, scramble, 8, 12);
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            // These are the fixed-size leading fields of the handshake response, followed by 23
            // zero filler bytes.
            r.write(new byte[] {(byte) 0x08, 0x02 | (byte) 0x80, 0x08, 0, 0, 0, 0, 1, 45});
            r.write(new byte[23]);
            r.write((user + "\0").getBytes(StandardCharsets.UTF_8));
            byte[] t = token(password, scramble);
            r.write(t.length);
            r.write(t);
            r.write((db + "\0" + plugin + "\0").getBytes(StandardCharsets.UTF_8));
            // The response is sent as sequence 1 because it answers the server's greeting, which
            // is sequence 0.
            write(1, r.toByteArray());
            byte[] reply = read();
            // A reply starting with 0xFE is an authentication-plugin switch. It carries the
            // 21-character plugin name, a zero byte, and a new 20-byte scramble at bytes 23 to 42,
            // which the client answers with sequence 3.
            if ((reply[0] & 0xff) == 0xfe) {
                assertEquals("mysql_native_password", new String(reply, 1, 21, StandardCharsets.US_ASCII));
                write(3, token(password, Arrays.copyOfRange(reply, 23, 43)));
                reply = read();
            }
            return reply;
        }

        /** The reply packets: an error packet, an OK packet when no EOF is awaited, or everything up to the given number of EOF packets. */
        List<byte[]> command(int code, String argument, int eofs) throws Exception {
            return command(code, argument.getBytes(StandardCharsets.UTF_8), eofs);
        }

        List<byte[]> command(int code, byte[] argument, int eofs) throws Exception {
            // A command packet is the one-byte command code followed by its argument bytes. Each
            // command starts a new exchange with sequence 0.
            byte[] p = new byte[argument.length + 1];
            p[0] = (byte) code;
            System.arraycopy(argument, 0, p, 1, argument.length);
            write(0, p);
            List<byte[]> replies = new ArrayList<>();
            int seen = 0;
            do {
                byte[] r = read();
                replies.add(r);
                // A lone error packet ends the exchange at once, and so does an OK packet when no
                // EOF packets are expected.
                if (replies.size() == 1 && ((r[0] == 0 && eofs == 0) || (r[0] & 0xff) == 0xff)) {
                    return replies;
                }
                // A 0xFE packet shorter than 9 bytes is an EOF packet. The length test keeps a
                // longer data packet that happens to start with 0xFE from being counted.
                if ((r[0] & 0xff) == 0xfe && r.length < 9) {
                    seen++;
                }
            } while (seen < eofs);
            return replies;
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    static String error(byte[] p) {
        assertEquals(0xff, p[0] & 0xff, "an error packet");
        // An error packet holds 0xFF, a 2-byte little-endian error code, and the rest of the text.
        // For example, code 1045 followed by "#28000Access denied…" becomes "1045 #28000Access
        // denied…".
        return ((p[1] & 0xff) | (p[2] & 0xff) << 8) + " " + new String(p, 3, p.length - 3, StandardCharsets.UTF_8);
    }

    /** The name of a column definition: the fifth length-prefixed string. */
    static String columnName(byte[] p) {
        int pos = 0;
        for (int i = 0; i < 4; i++) {
            // The skipped fields are the first four length-prefixed strings. Each length is taken
            // as one signed byte, so this only works while those strings are shorter than 128
            // bytes.
            pos += 1 + p[pos];
        }
        return new String(p, pos + 1, p[pos], StandardCharsets.UTF_8);
    }

    @Test
    void loginChecksTheScrambleReplyAndSwitchesPlugin() throws Exception {
        try (Client c = new Client()) {
            // Asking for caching_sha2_password makes the server switch to mysql_native_password.
            // The login helper answers that switch, and the final reply is OK.
            assertEquals(0, c.login("alice", "alice-pw", "shop", "caching_sha2_password")[0]);
        }
        try (Client c = new Client()) {
            assertEquals("1045 #28000Access denied for user 'alice'@'127.0.0.1' (using password: NO)",
                error(c.login("alice", "", "", "mysql_native_password")));
        }
        try (Client c = new Client()) {
            // An unknown user is refused with the same code and SQLSTATE as a wrong password.
            assertEquals("1045 #28000Access denied for user 'carol'@'127.0.0.1' (using password: YES)",
                error(c.login("carol", "alice-pw", "", "mysql_native_password")));
        }
    }

    @Test
    void fieldListAnswersColumnsOnlyWithThePrivilege() throws Exception {
        try (Client c = new Client()) {
            assertEquals(0, c.login("alice", "alice-pw", "shop", "mysql_native_password")[0]);
            assertEquals(0, c.command(3, "create table orders(id int, item varchar(9))", 0).get(0)[0]);
            // Field-list replies come back as one column-definition packet per column and then one
            // EOF packet. For two columns that gives 3 packets.
            List<byte[]> r = c.command(4, "orders\0", 1);
            assertEquals(3, r.size());
            assertEquals("ID", columnName(r.get(0)));
            assertEquals("ITEM", columnName(r.get(1)));
            // For a table that does not exist, only one packet comes back.
            assertEquals(1, c.command(4, "j91x\0", 1).size());
        }
        try (Client c = new Client()) {
            assertEquals(0, c.login("bob", "bob-pw", "shop", "mysql_native_password")[0]);
            // bob can log in to shop but lacks the privilege for this command. The refusal arrives
            // as an error packet in place of the column list.
            assertEquals("1045 #28000Access denied for user 'bob'@'127.0.0.1'. The user bob does not have the permission for COM_FIELD_LIST orders",
                error(c.command(4, "orders\0", 1).get(0)));
        }
    }

    @Test
    void dispatcherRoutesEachCommandCode() throws Exception {
        try (Client c = new Client()) {
            assertEquals(0, c.login("alice", "alice-pw", "", "mysql_native_password")[0]);
            // A query before any database is selected fails with 1046. The EOF count does not
            // matter here because the first packet is an error.
            assertEquals("1046 #3D000No database selected", error(c.command(3, "select 1", 2).get(0)));
            assertEquals("1049 #42000Unknown database 'nope'.", error(c.command(2, "nope", 0).get(0)));
            assertEquals(0, c.command(2, "test", 0).get(0)[0]);
            assertEquals(0, c.command(14, "", 0).get(0)[0]);
            // Command codes the dispatcher does not know, whether 99 or 200, both get error 1047.
            assertEquals("1047 #08S01Unknown command", error(c.command(99, "", 0).get(0)));
            assertEquals("1047 #08S01Unknown command", error(c.command(200, "", 0).get(0)));
            c.command(3, "create table p(id int, item varchar(9))", 0);
            c.command(3, "insert into p values (1, 'apple'), (2, 'pear')", 0);

            List<byte[]> prepared = c.command(22, "select item from p where id = ?", 2);
            // Preparing a statement with one parameter and one result column returns 5 packets:
            // the prepare OK packet, one parameter definition, an EOF, one column definition and
            // an EOF.
            assertEquals(5, prepared.size());
            // Bytes 1 to 4 of the prepare OK packet are the statement id, and byte 7 is the low
            // byte of the parameter count.
            byte[] id = Arrays.copyOfRange(prepared.get(0), 1, 5);
            assertEquals(1, prepared.get(0)[7]);
            ByteArrayOutputStream exec = new ByteArrayOutputStream();
            exec.write(id);
            exec.write(new byte[] {0, 1, 0, 0, 0, 0, 1, 8, 0, 2, 0, 0, 0, 0, 0, 0, 0});
            List<byte[]> rows = c.command(23, exec.toByteArray(), 2);
            // rows.get(3) is the binary row after the column count, the column definition and the
            // EOF. It holds a 0x00 header, a one-byte null bitmap of zeros, and "pear" with its
            // length prefix 4.
            assertEquals("0000" + HexFormat.of().formatHex("\4pear".getBytes()), HexFormat.of().formatHex(rows.get(3)));
            // Closing a statement gets no reply, so it is written directly instead of going
            // through command(), which would wait for a packet.
            c.write(0, new byte[] {25, id[0], id[1], id[2], id[3]});
            assertEquals("1243 #HY000Unknown prepared statement handler given to mysqld_stmt_execute",
                error(c.command(23, exec.toByteArray(), 0).get(0)));

            c.write(0, new byte[] {1});
            // After the quit command the server closes the connection, so the next read reaches
            // end of stream and returns -1.
            assertEquals(-1, c.in.read());
        }
    }

    @Test
    void packetsAreCutAcrossReads() throws Exception {
        PacketChannel channel = new SessionChannel("k", null);
        PacketReader reader = new PacketReader(channel);
        reader.setMaxLength(100);
        byte[] bytes = {3, 0, 0, 7, 'a', 'b', 'c', 1, 0, 0, 0, 'd'};
        // Two bytes are not a full header, so no packet is returned yet.
        reader.append(bytes, 0, 2);
        assertNull(reader.readPacket());
        // This completes the first packet and leaves 2 bytes of the next header buffered. The
        // channel's next sequence is 8, one past the received sequence 7.
        reader.append(bytes, 2, 7);
        Packet p = reader.readPacket();
        assertEquals("abc", new String(p.payload));
        assertEquals(8, channel.nextSequence());
        assertNull(reader.readPacket());
        reader.append(bytes, 9, 3);
        assertEquals("d", new String(reader.readPacket().payload));
        // A header announcing 101 bytes exceeds the 100-byte limit and is rejected by append()
        // itself, before any read.
        assertThrows(PacketFormatException.class, () -> reader.append(new byte[] {101, 0, 0, 0}, 0, 4));
    }

    @Test
    void lengthPrefixedBufferFramesChunks() throws Exception {
        LengthPrefixedBuffer b = new LengthPrefixedBuffer(400, null);
        b.startChunk(5);
        b.write(new byte[300], 0, 300);
        // 300 is 0x12C, so the header reads 2c 01 00 followed by sequence 05, and the size is 300
        // plus the 4 header bytes, which is 304.
        assertEquals("2c010005", HexFormat.of().formatHex(b.toByteArray(), 0, 4));
        assertEquals(304, b.getSize());
        // a chunk past the start size, written after the first one, keeps the first
        byte[] big = new byte[0xfffffe];
        big[big.length - 1] = 9;
        b.startChunk(6);
        b.write(big, 0, big.length);
        byte[] all = b.toByteArray();
        // The second chunk's 4-byte header sits at offset 304, and its payload follows at 308. The
        // buffer grows well past its starting capacity of 400 without disturbing the first chunk.
        assertEquals(308 + big.length, b.getSize());
        assertEquals("2c010005", HexFormat.of().formatHex(all, 0, 4));
        assertEquals("feffff06", HexFormat.of().formatHex(all, 304, 308));
        assertEquals(9, all[308 + big.length - 1]);
        // a chunk started with 13 bytes left in the array still takes a full chunk of 10
        LengthPrefixedBuffer s = new LengthPrefixedBuffer(10, null);
        s.startChunk(1);
        s.write(new byte[2], 0, 2);
        s.startChunk(2);
        s.write(new byte[5], 0, 5);
        s.startChunk(3);
        s.write(new byte[10], 0, 10);
        // Each chunk adds a 4-byte header: (4+2) + (4+5) + (4+10) = 29 bytes. The third header
        // starts at offset 6 + 9 = 15 and records length 10 with sequence 3.
        assertEquals(29, s.getSize());
        assertEquals("0a000003", HexFormat.of().formatHex(s.toByteArray(), 15, 19));
    }

    @Test
    void passwordCodecStoresAndVerifies() throws Exception {
        // Encoding a password gives a text value with a scheme prefix, which verify() later reads
        // back.
        String stored = new PasswordCodec(null).encode("password");
        assertEquals("SHA1SHA1:*2470c0c06dee42fd1618bb99005adca2ec9d1e19", stored);
        byte[] seed = "12345678901234567890".getBytes();
        // verify() checks a client's scramble token against the stored value using the same seed.
        // A token built from a different password fails.
        assertTrue(new PasswordCodec(Client.token("password", seed), seed, stored, null).verify());
        assertFalse(new PasswordCodec(Client.token("passwort", seed), seed, stored, null).verify());
        byte[] key = new byte[32];
        String aes = new PasswordCodec(key).encode("password");
        assertTrue(aes.startsWith("aes256pk:"));
        // A stored value under the aes256pk scheme verifies only when the codec is given a key.
        // Without one it throws instead of returning false.
        assertTrue(new PasswordCodec(Client.token("password", seed), seed, aes, key).verify());
        Exception e = assertThrows(Exception.class, () -> new PasswordCodec(Client.token("password", seed), seed, aes, null).verify());
        assertEquals("AES256 Encryptor should be initialized.", e.getMessage());
    }
}
