/*
 * Keeps bytes in an array that grows on demand, with length marking how many are in use. The text
 * methods decode those bytes as UTF-8, so positions from indexOf and indexOfChar count characters
 * of the decoded string, not byte offsets.
 */
package SolriDor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte store; its text is UTF-8. */
public class Buffer {
    /**
     * Capacity starts at 16; only the first length bytes are content.
     */
    private byte[] data = new byte[16];
    private int length;

    public Buffer() {
    }

    /** A copy that shares no bytes with other. */
    public Buffer(Buffer other) {
        set(other.getBytes());
    }

    public void clear() {
        // Only the count is reset; the old bytes stay and are overwritten by later appends.
        length = 0;
    }

    public int length() {
        return length;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(data, length);
    }

    public String getValue() {
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    public void set(byte[] b) {
        clear();
        append(b);
    }

    public void set(String s) {
        clear();
        append(s);
    }

    public void append(byte[] b, int len) {
        // Grows to the larger of double the capacity and the exact need: with capacity 16 and 10
        // used, appending 20 gives 32, and appending 40 gives 50.
        if (length + len > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + len));
        System.arraycopy(b, 0, data, length, len);
        length += len;
    }

    public void append(byte[] b) {
        append(b, b.length);
    }

    public void append(byte b) {
        append(new byte[] {b}, 1);
    }

    public void append(String s) {
        append(s.getBytes(StandardCharsets.UTF_8));
    }

    public void append(int n) {
        append(Integer.toString(n));
    }

    /** Drops the first n bytes. */
    public void removeFirst(int n) {
        // n past the end is capped, so removeFirst(100) on 5 bytes leaves it empty.
        truncate(Math.min(n, length), length);
    }

    /** Keeps the bytes in [start, end). */
    public void truncate(int start, int end) {
        // Needs start <= end <= length; the kept range is moved to the front.
        System.arraycopy(data, start, data, 0, end - start);
        length = end - start;
    }

    public void trim() {
        set(getValue().trim());
    }

    public boolean startsWith(String s) {
        return getValue().startsWith(s);
    }

    public int indexOf(String s) {
        return getValue().indexOf(s);
    }

    public int indexOfChar(char c) {
        return getValue().indexOf(c);
    }

    /** True when the first len bytes equal those of other. */
    public boolean matches(byte[] other, int len) {
        // Gives false when len exceeds either array's content.
        return len <= length && len <= other.length && Arrays.equals(data, 0, len, other, 0, len);
    }
}
