package SolriDor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** Static text, number, path and bytes helpers. */
public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String defaultIfEmpty(String value, String def) {
        return isNullOrEmpty(value) ? def : value;
    }

    public static boolean toBoolean(String s, boolean def) {
        if ("true".equalsIgnoreCase(s)) return true;
        if ("false".equalsIgnoreCase(s)) return false;
        return def;
    }

    public static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static double toDouble(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static String formatNumber(long n) {
        return Long.toString(n);
    }

    /** The formatter's short name, used as its error code: DateAddFormatter2 gives "dateadd". */
    public static String getFormatterName(Object formatter) {
        return formatter.getClass().getSimpleName().replaceAll("Formatter\\d*$", "").toLowerCase();
    }

    /** Replaces {n} with args[n]; quotes are literal, and a missing index or a malformed brace stays as written. */
    public static String format(String template, Object... args) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            int open = template.indexOf('{', i);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (close < 0) break;
            out.append(template, i, open);
            String key = template.substring(open + 1, close);
            int n = key.matches("\\d{1,9}") ? Integer.parseInt(key) : -1;
            if (args != null && n >= 0 && n < args.length) {
                out.append(String.valueOf(args[n]));
                i = close + 1;
            } else {
                out.append('{');
                i = open + 1;
            }
        }
        return out.append(template.substring(i)).toString();
    }

    /** Percent-encoding as RFC 3986: unreserved characters stay, a space is %20. */
    public static String urlEncode(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0)
                out.append(c);
            else
                out.append('%').append(String.format("%02X", b & 0xff));
        }
        return out.toString();
    }

    public static String bytesToString(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Hex text of the bytes, as ASCII bytes. */
    public static byte[] encodeBytes(byte[] b, boolean lowerCase) {
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format(lowerCase ? "%02x" : "%02X", x & 0xff));
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Hex text of the bytes, read back by decodeBytes. */
    public static String encodeBytes(byte[] b) {
        return bytesToString(encodeBytes(b, true));
    }

    public static byte[] decodeBytes(String hex) {
        return java.util.HexFormat.of().parseHex(hex);
    }

    public static byte[] toBytes(String s, String charset) {
        return s.getBytes(java.nio.charset.Charset.forName(charset));
    }

    /** The digest of the data; "SHA1" is SHA-1. */
    public static byte[] digest(String algorithm, byte[] data) throws java.security.NoSuchAlgorithmException {
        return java.security.MessageDigest.getInstance(algorithm).digest(data);
    }

    public static String toBase64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    public static boolean pathExists(String path) {
        return new File(path).exists();
    }

    public static boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    /** Null or empty gives def; a null format means autodetect. */
    public static DateTimeValue parseDate(String s, DateTimeValue def, String format) {
        return isNullOrEmpty(s) ? def : DateTimeValue.parse(s, format);
    }

    /** A Windows file time in 100-nanosecond ticks since 1601-01-01 UTC. */
    public static DateTimeValue parseFileTime(String ticks, TimeZone zone) {
        return DateTimeValue.fromFileTime(Long.parseLong(ticks.trim()), zone);
    }

    public static String getSystemProperty(String name, String def) {
        return System.getProperty(name, def);
    }

    /** A timed wait on the monitor; an interrupt ends it early. */
    public static void waitFor(Object monitor, long ms) {
        synchronized (monitor) {
            try {
                monitor.wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    public static byte[] readAllBytes(InputStream in) throws RSBException {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ProtectionException(e);
        }
    }

    public static FileProvider getFileProvider(RSBContext context) {
        return new FileProvider();
    }

    /** Relative paths are resolved against the working directory. */
    public static String getAbsolutePath(String path) {
        return new File(path).getAbsolutePath();
    }

    /** Copies every attribute with all its values; overwrite replaces the values the target has. */
    public static void copyAttributes(RSBItem from, RSBItem to, boolean overwrite) throws RSBException {
        for (String name : from.listAttrs()) {
            if (overwrite) to.clearAttrs(name);
            for (int i = 0; i < from.getAttrCount(name); i++) to.appendAttr(name, from.getAttr(name, i));
        }
    }

    /** The JSON paths where an error reply gives its message and its code. */
    public static void setErrorPaths(RSBItem item, String[] messagePaths, String[] codePaths) throws RSBException {
        for (String p : messagePaths) item.appendAttr("errormessagepath", p);
        for (String p : codePaths) item.appendAttr("errorcodepath", p);
    }

    /** Splits at a literal separator; skipEmpty drops the empty parts. Null gives no parts. */
    public static String[] split(String s, boolean skipEmpty, String sep) {
        ArrayList<String> parts = new ArrayList<String>();
        if (s == null) return new String[0];
        int start = 0;
        for (int end; (end = s.indexOf(sep, start)) >= 0; start = end + sep.length())
            parts.add(s.substring(start, end));
        parts.add(s.substring(start));
        if (skipEmpty) parts.removeIf(String::isEmpty);
        return parts.toArray(new String[0]);
    }

    public static String[] split(String s, String sep) {
        return split(s, false, sep);
    }

    /** Replaces every occurrence of the literal text. */
    public static String replace(String s, String from, String to) {
        return s == null ? null : s.replace(from, to);
    }

    /** Replaces every match of the regular expression. */
    public static String regexReplace(String s, String regex, String to) {
        return s == null ? null : s.replaceAll(regex, to);
    }

    public static String urlDecode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return s != null && suffix != null && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** Whether s holds part; null-safe. */
    public static boolean contains(String s, String part, boolean ignoreCase) {
        if (s == null || part == null)
            return false;
        return ignoreCase ? s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)) : s.contains(part);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** strict: RFC 3986 as urlEncode(s); otherwise form encoding, a space as "+". */
    public static String urlEncode(String s, boolean strict) {
        return strict ? urlEncode(s) : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String uniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Unicode normalization form C. */
    public static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /** Sets each named attribute the item lacks to its default. */
    public static void setDefaults(RSBItem item, String[] names, String[] defaults) throws RSBException {
        for (int i = 0; i < names.length; i++)
            if (item.getAttr(names[i]) == null) item.setAttr(names[i], defaults[i]);
    }

    /** The text as a quoted, escaped JSON string. */
    public static String toJsonString(String s) {
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(s)) + "\"";
    }

    public static String formatBoolean(boolean b) {
        return b ? "true" : "false";
    }

    /** "*" and "?" wildcards, without regard to case. */
    public static boolean matchesWildcard(String pattern, String name) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
    }

    public static InputStream wrapStream(InputStream in) {
        return new BufferedInputStream(in);
    }

    /** As parseDate; with utc the value is given in UTC. */
    public static DateTimeValue parseDate(String s, DateTimeValue def, String format, boolean utc) {
        DateTimeValue v = parseDate(s, def, format);
        return v == null || !utc ? v : DateTimeValue.fromMillis(v.getTime(), true);
    }

    /** One path segment percent-encoded; "/" becomes %2F. */
    public static String encodePath(String segment) {
        return urlEncode(segment);
    }

    /** A JSON node's value as text; unquote gives a string's content rather than its JSON form. */
    public static String toText(Object jsonNodeValue, boolean unquote) {
        if (!(jsonNodeValue instanceof com.fasterxml.jackson.databind.JsonNode))
            return jsonNodeValue == null ? null : jsonNodeValue.toString();
        com.fasterxml.jackson.databind.JsonNode node = (com.fasterxml.jackson.databind.JsonNode) jsonNodeValue;
        return unquote && node.isValueNode() ? node.asText() : node.toString();
    }

    public static Enumeration keys(Map m) {
        return Collections.enumeration(m.keySet());
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** A certificate given as PEM or base64 DER text. */
    public static Object decodeCertificate(String text) throws RSBException {
        String body = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s+", "");
        try {
            return java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(body)));
        } catch (Exception e) {
            throw new RSBException("Certificate", "Invalid certificate: " + ErrorMessages.getMessage(e));
        }
    }

    /** The first letter in upper case. */
    public static String capitalize(String s) {
        return isNullOrEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The last part of the path. */
    public static String getFileName(String path) throws IOException {
        if (path == null)
            throw new IOException("The path is empty.");
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** The extension of the path's last part with its dot, e.g. ".csv"; "" when it has none. */
    public static String getExtension(String path) {
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String removeExtension(String path) throws IOException {
        return getFileName(path).isEmpty() ? path : path.substring(0, path.length() - getExtension(path).length());
    }

    public static String getCanonicalPath(String path) throws Exception {
        return new File(path).getCanonicalPath();
    }

    public static boolean samePath(String a, String b) {
        return a == null ? b == null : b != null && new File(a).getAbsoluteFile().equals(new File(b).getAbsoluteFile());
    }

    public static boolean isAbsolutePath(String path) {
        return new File(path).isAbsolute();
    }

    public static String combinePath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static void createDirectory(String path) throws RSBException {
        if (!new File(path).mkdirs() && !new File(path).isDirectory())
            throw new RSBException("", "Could not create the folder " + path + ".");
    }

    /** The file's size in bytes, -1 when there is no such file. */
    public static long getFileSize(String path) {
        File f = new File(path);
        return f.isFile() ? f.length() : -1L;
    }

    public static int toInt(String s) {
        return toInt(s, -1);
    }

    /** Null-safe trim. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Whether the host asks the client components to use its own HTTP stack. The host runner never
     * does; the components always use the product's HTTP core.
     */
    public static boolean usePlatformHttpClient() {
        return false;
    }

    /** Sets up the host's HTTP stack for the context; only reached when usePlatformHttpClient is true. */
    public static void initPlatformHttpClient(RSBContext ctx, String[] opts) {
    }

    /** A paging marker as the list service gave it: the XML escapes its text may carry are undone. */
    public static String decodeMarker(String marker) {
        return marker.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
