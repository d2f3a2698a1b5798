package SolriDor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** A charset of the protocol: its name, its id (the default collation's) and the Java charset. */
final class EncodingInfo {
    /** latin1, id 8. */
    public static final Charset DEFAULT = Charset.forName("windows-1252");

    private static final Object[][] TABLE = {
        {"latin1", 8, DEFAULT}, {"ascii", 11, StandardCharsets.US_ASCII}, {"utf8", 33, StandardCharsets.UTF_8},
        {"utf8mb3", 33, StandardCharsets.UTF_8}, {"utf8mb4", 45, StandardCharsets.UTF_8}, {"binary", 63, StandardCharsets.ISO_8859_1}};

    private final int code;
    private final Charset charset;

    private EncodingInfo(int code, Charset charset) {
        this.code = code;
        this.charset = charset;
    }

    /** Null for an unknown or absent name. */
    public static EncodingInfo forName(String name) {
        for (Object[] e : TABLE) {
            if (((String) e[0]).equalsIgnoreCase(name)) {
                return new EncodingInfo((Integer) e[1], (Charset) e[2]);
            }
        }
        return null;
    }

    public Charset getCharset() {
        return charset;
    }

    public int getCode() {
        return code;
    }
}
