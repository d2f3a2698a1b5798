/*
 * Exercises the stream layer: decrypting a ZipCrypto entry written by zip4j, lazily decoded
 * attribute structures, the buffered filter's framing and chunked reading, quoted-printable
 * encoding, the prefetch stream, an output channel's routing to a sink and a monitor, a block copy
 * that reports length and CRC, transform-then-emit and the handler proxy. Each test builds its
 * inputs in memory or under the JUnit temporary directory and checks the exact bytes, strings or
 * call sequences produced. Failures in these components surface as DecodeException, and several
 * tests expect its code 105 for a refused password or truncated input.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

class StreamsTest {
    /**
     * JUnit injects a new temporary directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void zipCryptoEntryOfZip4jDecrypts() throws Exception {
        File plain = dir.resolve("a.txt").toFile();
        Files.writeString(plain.toPath(), "Hello, ZipCrypto!");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        // ZIP_STANDARD with STORE gives an encrypted entry whose decrypted bytes are the text
        // itself, so the stream's output needs no inflating.
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        params.setCompressionMethod(CompressionMethod.STORE);
        ZipFile zip = new ZipFile(dir.resolve("a.zip").toFile(), "secret".toCharArray());
        zip.addFile(plain, params);
        // The header supplies the CRC, modification time and compressed size that the decrypting
        // stream and the byte window need.
        FileHeader entry = zip.getFileHeaders().get(0);
        byte[] raw = Files.readAllBytes(dir.resolve("a.zip"));
        // the entry data follows the 30-byte local header, its name and its extra field
        int start = 30 + (raw[26] & 0xFF | (raw[27] & 0xFF) << 8) + (raw[28] & 0xFF | (raw[29] & 0xFF) << 8);
        // The window covers exactly the entry's compressed bytes, which include ZipCrypto's
        // 12-byte encryption header ahead of the stored text; the name and extra-field lengths
        // above are 16-bit little-endian values at offsets 26 and 28 of the local header.
        ByteArrayInputStream data = new ByteArrayInputStream(raw, start, (int) entry.getCompressedSize());
        // Constructing the stream consumes and checks the encryption header, so a bad password is
        // refused here, before any read.
        ZipDecryptingInputStream in = new ZipDecryptingInputStream(data, "secret".getBytes(), entry.getCrc(), entry.getLastModifiedTime());
        assertEquals("Hello, ZipCrypto!", new String(in.readAllBytes()));
        // the check byte lets about 2 wrong passwords in 256 through, so one of two must be refused
        DecodeException e = null;
        for (String wrong : new String[] {"wrong", "Secret"}) {
            // reset() returns to the entry's first byte because this ByteArrayInputStream
            // constructor sets its mark at the offset.
            data.reset();
            try {
                new ZipDecryptingInputStream(data, wrong.getBytes(), entry.getCrc(), entry.getLastModifiedTime());
            } catch (DecodeException x) {
                e = x;
            }
        }
        // If both wrong passwords got through, e would still be null and this line would fail.
        assertEquals(105, e.getCode());
        assertEquals("The password supplied is incorrect.", e.getMessage());
    }

    @Test
    void attributesDecodeLazilyAndEncodeTheirLayout() {
        byte[] wire = {0, 0, 0, 0, 0, 1, 0, 2, 'a', 'b', 'c'};
        NameValueAttribute nv = new NameValueAttribute();
        // load only keeps the bytes; fields are decoded when first read, as the later getName
        // failure shows.
        nv.load(wire);
        assertEquals("bc", nv.getValue());
        // getHeaderBytes gives back exactly the bytes that were loaded.
        assertArrayEquals(wire, nv.getHeaderBytes());
        assertTrue(nv.toString().endsWith("Flags: 0\r\n\t\t\tName: a\r\n\t\t\tValue: bc"));
        ByteArrayHexString hex = new ByteArrayHexString();
        hex.load(new byte[] {0, 0, 0, 2, 0x0A, (byte) 0xFF});
        assertEquals("Tag: 21, 0A, FF", hex.toString());
        assertEquals(10, new ConfigurationDefaults().getTag());
        // Input that is too short loads without complaint and fails only when getName decodes it,
        // with code 105.
        nv.load(new byte[] {0, 0, 0, 0, 0, 9});
        assertEquals(105, assertThrows(DecodeException.class, nv::getName).getCode());
        // A fresh AlgorithmParams holds default identifiers, including a nested one whose
        // parameters are marked absent.
        AlgorithmParams mgf1 = new AlgorithmParams();
        assertEquals("1.2.840.113549.1.1.8", mgf1.algorithm.value);
        assertEquals("1.3.14.3.2.26", mgf1.params.algorithm.value);
        assertFalse(mgf1.params.parameters.present);
    }

    /** Copies its source to its sink. */
    static class CopyFilter extends AbstractBufferedFilter {
        /**
         * Collects everything the filter emits to its sink, for comparing once finish(true) has
         * run.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * Calls init before attaching the sink; the chunked flag decides whether output is written
         * as chunks with their own headers.
         */
        CopyFilter(boolean chunked) {
            init(5, chunked);
            setSink(new ByteSink() {
                public void write(byte[] b, int len) { out.write(b, 0, len); }
                public void flush() {}
                public void finish(boolean fin) {}
            });
        }

        public int frameType() { return 0; }
        /**
         * Refills from the source; a negative count from readSource, as at end of data, is clamped
         * so the buffer counts as empty.
         */
        protected void fill() { readPos = 0; writePos = Math.max(0, readSource(buffer, buffer.length)); }
        /**
         * Passes the buffered bytes on to the sink and marks the buffer empty.
         */
        protected void drain() { if (writePos > 0) emit(buffer, writePos); writePos = 0; }
        /**
         * Adds the single byte 7 to each frame's header, which is why 7 appears directly before
         * the payload in both expected outputs.
         */
        protected void encode(Buffer out) { out.append((byte) 7); }
        protected void decode() {}
    }

    @Test
    void bufferedFilterFramesItsOutputAndReadsChunks() {
        CopyFilter plain = new CopyFilter(false), chunked = new CopyFilter(true);
        plain.write("abc".getBytes(), 3);
        plain.finish(true);
        // In both modes the payload follows the 7; the chunked form carries more header bytes
        // ahead of it.
        assertArrayEquals(new byte[] {(byte) 151, 7, 'a', 'b', 'c'}, plain.out.toByteArray());
        chunked.write("abc".getBytes(), 3);
        chunked.finish(true);
        assertArrayEquals(new byte[] {(byte) 197, 1, 4, 7, 'a', 'b', 'c'}, chunked.out.toByteArray());
        // reading back: chunk headers are taken off while the "more" flag is set
        CopyFilter reader = new CopyFilter(true), inner = new CopyFilter(true);
        // inner holds chunked input written to it directly; reader pulls from it as its source,
        // with the strict limit on.
        inner.write(new byte[] {(byte) 0x81, 2, 'x', 'y', 1, 1, 'z'}, 7);
        reader.setSource(inner);
        reader.setStrictLimit(true);
        byte[] got = new byte[8];
        // Three bytes come back from eight requested: the payload alone, with every chunk header
        // removed.
        assertEquals(3, reader.read(got, 8));
        assertEquals("xyz", new String(got, 0, 3));
        CopyFilter cut = new CopyFilter(true), truncated = new CopyFilter(true);
        // truncated ends before the data its header calls for, so with the strict limit the read
        // fails with code 105 rather than returning short.
        truncated.write(new byte[] {(byte) 0x82, 0}, 2);
        cut.setSource(truncated);
        cut.setStrictLimit(true);
        assertEquals(105, assertThrows(DecodeException.class, () -> cut.read(got, 8)).getCode());
    }

    /**
     * Encodes the text's UTF-8 bytes through the quoted-printable stream and reads the result as
     * US-ASCII, which all encoded output is.
     */
    static String qp(String text) throws IOException {
        return new String(new QuotedPrintableInputStream(new ByteArrayInputStream(text.getBytes("UTF-8"))).readAllBytes(), "US-ASCII");
    }

    @Test
    void quotedPrintableEscapesBreaksAndEncodesTrailingBlanks() throws Exception {
        // The two UTF-8 bytes of é and the literal '=' are escaped as =XX, while a space inside
        // the line stays as it is.
        assertEquals("=C3=A9 a=3Db", qp("\u00e9 a=b"));
        // A blank at the end of a line, before CRLF or at the end of input, is escaped so it
        // survives; the CRLF itself stays a hard break.
        assertEquals("a=20\r\nb=09", qp("a \r\nb\t"));
        String soft = qp("x".repeat(100));
        // Soft breaks keep each line at 76 characters, 75 of text plus '='; removing them gives
        // back the 100 x's.
        assertTrue(soft.startsWith("x".repeat(75) + "=\r\n"));
        assertEquals(100, soft.replace("=\r\n", "").length());
        // Lengths 70 to 79 place an escaped é or a trailing blank across the 76-column limit; each
        // line must stay within 76 and Jakarta Mail's decoder must return the original text.
        for (int n = 70; n < 80; n++) {
            String text = "a".repeat(n) + "\u00e9 \r\n" + "b".repeat(n) + " \u00e9 ", out = qp(text);
            for (String line : out.split("\r\n")) assertTrue(line.length() <= 76, line);
            assertEquals(text, new String(jakarta.mail.internet.MimeUtility.decode(new ByteArrayInputStream(out.getBytes()), "quoted-printable").readAllBytes(), "UTF-8"));
        }
    }

    @Test
    void prefetchStreamTakesBytesBack() throws IOException {
        // unread pushes bytes back ahead of the remaining 100, so available() counts both: 10 +
        // 100 = 110.
        PrefetchInputStream in = new PrefetchInputStream(new ByteArrayInputStream(new byte[100]));
        in.unread(new byte[10]);
        assertEquals(110, in.available());
        in.read(new byte[110], 0, 110);
        // Once everything is read, read() throws an IOException instead of returning -1.
        assertEquals("No more data.", assertThrows(IOException.class, in::read).getMessage());
        ByteMap map = new ByteMap();
        map.put("a", new byte[] {1});
        assertArrayEquals(new byte[] {1}, map.get("a"));
        // ByteMap returns null for a key never stored.
        assertNull(map.get("x"));
    }

    @Test
    void filteredOutputStreamFeedsTheSinkAndReportsErrors() {
        List<String> seen = new ArrayList<>();
        boolean[] closed = {false};
        // The sink records writes and ready changes; closed is an array so the test can flip it
        // after the channel is built.
        DataSink sink = new DataSink() {
            public boolean isClosed() { return closed[0]; }
            public boolean isReady() { return false; }
            public void setReady(boolean ready) { seen.add("ready " + ready); }
            public void write(byte[] data) { seen.add(new String(data)); }
        };
        TransferMonitor monitor = new TransferMonitor() {
            public boolean isActive() { return true; }
            public boolean isFinished() { return false; }
            public boolean isAborted() { return false; }
            public void reportError(int code, String message) { seen.add(code + " " + message); }
        };
        FilteredOutputStream channel = new FilteredOutputStream(null, null, sink, monitor);
        channel.onData("ab".getBytes());
        channel.onReadyChanged(true);
        // Code 0 is not reported; code 7 reaches the monitor.
        channel.onError(0, "none");
        channel.onError(7, "bad");
        // Once the sink reports closed, data no longer reaches it, which is why cd is missing from
        // the expected list.
        closed[0] = true;
        channel.onData("cd".getBytes());
        assertEquals(List.of("ab", "ready true", "7 bad"), seen);
        // With no monitor, an error is passed over without throwing.
        new FilteredOutputStream(null, null, sink, null).onError(7, "no monitor");
    }

    @Test
    void streamTransferCopiesBlocksAndSummarises() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamTransfer task = new StreamTransfer();
        task.setInput(0, () -> new ByteArrayInputStream("0123456789".getBytes()));
        task.setOutput(0, () -> out);
        // With these arguments the copy starts at offset 3 and runs to the end of input, so 7
        // bytes are written.
        task.setArgs(0, 3, 0);
        task.process();
        assertEquals("3456789", out.toString());
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update("3456789".getBytes());
        // The result is 12 bytes: the copied length as a big-endian long, then the CRC-32 of the
        // copied bytes as an int; rewind() puts the expected buffer back at 0 so equals compares
        // all 12.
        assertEquals(java.nio.ByteBuffer.allocate(12).putLong(7).putInt((int) crc.getValue()).rewind(), java.nio.ByteBuffer.wrap(task.getResult()));
        // An input that fails on its first read makes process() throw a DecodeException carrying
        // the IOException's message.
        task.setInput(0, () -> new InputStream() {
            public int read() throws IOException { throw new IOException("disk"); }
        });
        assertEquals("disk", assertThrows(DecodeException.class, task::process).getMessage());
    }

    @Test
    void transformAndEmitPassesTheTransformedBytesAndParams() {
        // transform upper-cases the text and adds t to its out params; emit copies its source and
        // passes its in params on.
        StreamTransform upper = new StreamTransform(null) {
            public void transform(InputStream source, OutputStream sink, Vector inParams, Vector outParams) {
                try {
                    sink.write(new String(source.readAllBytes()).toUpperCase().getBytes());
                } catch (IOException e) {
                    throw new DecodeException(e);
                }
                outParams.add("t");
            }

            public void emit(InputStream source, OutputStream sink, Vector inParams, Vector outParams) {
                try {
                    source.transferTo(sink);
                } catch (IOException e) {
                    throw new DecodeException(e);
                }
                outParams.addAll(inParams);
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Vector params = new Vector();
        // The output holds AB and params holds only t, so emit received transform's bytes, and
        // transform's out params as its own in params.
        upper.transformAndEmit(new ByteArrayInputStream("ab".getBytes()), out, new Vector(), params);
        assertEquals("AB", out.toString());
        assertEquals(List.of("t"), params);
    }

    @Test
    void proxyForwardsEveryCallToTheSource() {
        List<String> calls = new ArrayList<>();
        // The proxy is built over a source with three methods; both process and processNext on the
        // handler arrive at the source's process.
        StreamHandler handler = ProxyFactory.create(new StreamSource() {
            public void process(byte[] stream, String key, String algorithm, String iv, boolean[] streamType) { calls.add("process " + key); }
            public void release(String key) { calls.add("release " + key); }
            public void onError(DecodeException de, Object streamType, Object sub) { calls.add("error " + de.getCode()); }
        }, null);
        handler.process(new byte[0], "k", "AES", "", null);
        handler.processNext(new byte[0], "n", "AES", "", null);
        handler.release("k");
        handler.onError(new DecodeException(5, "x"), null, null);
        assertEquals(List.of("process k", "process n", "release k", "error 5"), calls);
    }
}
