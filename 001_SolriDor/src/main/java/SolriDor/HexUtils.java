/*
 * Small static helpers shared by the codecs: copy and min hand off to the JDK, and errorMessage
 * turns a code into text.
 */
package SolriDor;

/** Byte and hex helpers of the codecs. */
class HexUtils {
    static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int n) {
        System.arraycopy(src, srcPos, dst, dstPos, n);
    }

    static int min(int a, int b) {
        return Math.min(a, b);
    }

    /** The text of a codec error code. */
    static String errorMessage(int code) {
        return code == 105 ? "Unexpected end of data." : "Codec error " + code + ".";
    }

    static String toHexString(byte b) {
        // Masking with 0xFF keeps a negative byte positive, so (byte)-1 prints as FF and not as
        // FFFFFFFF.
        return String.format("%02X", b & 0xFF);
    }

    static void toHex(byte[] b, int len, Buffer out) {
        for (int i = 0; i < len; i++)
            out.append(toHexString(b[i]));
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }
}
