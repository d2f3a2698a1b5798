package SolriDor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset of packets sent before a session has its own. */
final class ProtocolCharsets {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
}
