package SolriDor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TimeZone;

import belvomex.RSBContext;
import belvomex.RSBException;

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
}
