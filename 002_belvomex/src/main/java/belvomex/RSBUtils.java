/*
 * Parses strings for operation inputs and turns any parse failure into an RSBException.
 */
package belvomex;

/** Value conversions for operation inputs. */
public final class RSBUtils {
    private RSBUtils() {}

    public static long getAsLong(String s) throws RSBException {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; a null input fails inside the
            // try and is reported like any bad text.
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            throw new RSBException("RSBUtils", "Invalid integer value [" + s + "].");
        }
    }

    public static int getAsInt(String s) throws RSBException {
        long v = getAsLong(s);
        // "3000000000" parses as a long but is refused here.
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE)
            throw new RSBException("RSBUtils", "Invalid integer value [" + s + "].");
        return (int) v;
    }

    public static boolean getAsBool(String s) {
        // Only "true" or "yes" in any case, or exactly "1", count as true; null and all other text
        // give false.
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"));
    }
}
