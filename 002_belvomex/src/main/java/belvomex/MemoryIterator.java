/*
 * Walks a fixed array with a cursor that starts before the first item: next advances the cursor,
 * current reads it, and end moves it to the last item so that nothing remains. Timeouts and errors
 * change nothing, and the overflow policy is only stored.
 */
package belvomex;

import java.util.Arrays;
import java.util.Iterator;

/** Plain in-memory RSBIterator over the items an operation pushed. */
public class MemoryIterator implements RSBIterator {
    private final RSBItem[] items;
    private int pos = -1;
    private int overflowPolicy;

    public MemoryIterator(RSBItem[] items) { this.items = items; }

    /**
     * Covers only the items after the cursor and leaves pos where it is, so a later next still
     * starts from the same place.
     */
    public Iterator<RSBItem> iterator() { return Arrays.asList(items).subList(pos + 1, items.length).iterator(); }

    public boolean hasNext() { return pos + 1 < items.length; }

    /**
     * Answers at once; the timeout is ignored.
     */
    public boolean hasNext(int timeout) { return hasNext(); }

    /**
     * When hasNext is false this throws ArrayIndexOutOfBoundsException.
     */
    public RSBItem next() { return items[++pos]; }

    public RSBItem current() { return pos < 0 ? null : items[pos]; }

    public void push(RSBContext context) { throw new UnsupportedOperationException(); }

    public void end() { pos = items.length - 1; }

    public void end(RSBException error) { end(); }

    public RSBItem getStatus() { throw new UnsupportedOperationException(); }

    public boolean isFinished() { return !hasNext(); }

    public int getQueueSize() { throw new UnsupportedOperationException(); }

    public void setQueueSize(int val) { throw new UnsupportedOperationException(); }

    public int getOverflowPolicy() { return overflowPolicy; }

    public void setOverflowPolicy(int val) { overflowPolicy = val; }

    public int getTimeout() { throw new UnsupportedOperationException(); }

    public void setTimeout(int val) { throw new UnsupportedOperationException(); }
}
