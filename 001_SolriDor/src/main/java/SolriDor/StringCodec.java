package SolriDor;

import java.nio.charset.StandardCharsets;

/** Text to output bytes. */
public class StringCodec {
    public static byte[] toUtf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** One byte per character (ISO-8859-1). */
    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
