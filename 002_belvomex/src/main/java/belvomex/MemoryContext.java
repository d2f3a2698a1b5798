/*
 * Runs RSB operations in memory: a context holds one input item, a current output item that each
 * push hands off and replaces, a meta item and a key-to-object map. call(RSBOperation ...) and
 * getFeed run the operation in a child built around the same map, so objects set in a child are
 * visible to its parent and the reverse. getFeed and iterate return what the operation pushed,
 * because the child they create has no callback. Calls by name or path, mapPath and getService
 * throw UnsupportedOperationException.
 */
package belvomex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plain in-memory RSBContext. pushItem hands the output item to the callback, or keeps it in the
 * collected output when there is none, and starts a fresh output item. Operations called from
 * here run in a child context that shares the objects.
 */
public class MemoryContext implements RSBContext {
    /**
     * Never null: a null input passed to a constructor is replaced with an empty MemoryItem.
     */
    private final RSBItem input;
    /**
     * Replaced with a new item on every push, so a reference held across pushItem points at the
     * item already handed off.
     */
    private RSBItem output = new MemoryItem();
    /**
     * Each context, children included, gets its own empty meta item; it is not passed down.
     */
    private final RSBItem meta = new MemoryItem();
    private final RSBCallback callback;
    /**
     * Shared by reference between a context and every child it creates.
     */
    private final HashMap<String, Object> objects;
    /**
     * Filled only when callback is null; getPushedItems returns this live list, not a copy.
     */
    private final ArrayList<RSBItem> pushed = new ArrayList<RSBItem>();

    /**
     * Top-level context: no callback, so pushed items collect in getPushedItems, and a new object
     * map.
     */
    public MemoryContext(RSBItem input) {
        this(input, null, new HashMap<String, Object>());
    }

    private MemoryContext(RSBItem input, RSBCallback callback, HashMap<String, Object> objects) {
        this.input = input == null ? new MemoryItem() : input;
        this.callback = callback;
        this.objects = objects;
    }

    /** The items pushed when no callback was given. */
    public ArrayList<RSBItem> getPushedItems() { return pushed; }

    public RSBItem getInputItem() { return input; }

    public RSBItem getOutputItem() { return output; }

    public RSBItem getMetaItem() { return meta; }

    public int getInputCount(String name) throws RSBException { return input.getAttrCount(name); }

    public String getInput(String name) throws RSBException { return input.getAttr(name); }

    public String getInput(String name, int index) throws RSBException { return input.getAttr(name, index); }

    public void setOutput(String name, String value) throws RSBException { output.setAttr(name, value); }

    public void setOutput(String name, String value, int index) throws RSBException { output.setAttr(name, value, index); }

    public void clear(String name) throws RSBException { output.clearAttrs(name); }

    public RSBItem createItem() { return new MemoryItem(); }

    /**
     * The output is swapped out before the callback runs, so anything the callback or later code
     * sets goes to the new item rather than the one handed off.
     */
    public void pushItem() throws RSBException {
        RSBItem item = output;
        output = new MemoryItem();
        if (callback != null) callback.fireItem(item);
        else pushed.add(item);
    }

    /**
     * Sets one attribute on the current output and pushes it, leaving an empty output item behind.
     */
    public void pushItem(String name, String value) throws RSBException {
        setOutput(name, value);
        pushItem();
    }

    /**
     * Everything addressed by name or path is unsupported and throws; only the RSBOperation
     * overloads run code.
     */
    public String mapPath(String path) { throw new UnsupportedOperationException(); }

    public void call(String namePath) { throw new UnsupportedOperationException(); }

    public void call(String namePath, RSBItem input) { throw new UnsupportedOperationException(); }

    public void call(String namePath, RSBItem input, RSBCallback callback) { throw new UnsupportedOperationException(); }

    public void call(String namePath, RSBItem input, RSBCallback callback, RSBItem outputItem) { throw new UnsupportedOperationException(); }

    public void call(String namePath, RSBItem input, RSBCallback callback, RSBItem outputItem, RSBItem meta) { throw new UnsupportedOperationException(); }

    public void callAsync(String namePath) { throw new UnsupportedOperationException(); }

    public void callAsync(String namePath, RSBItem input) { throw new UnsupportedOperationException(); }

    public void callAsync(String namePath, RSBItem input, RSBCallback callback) { throw new UnsupportedOperationException(); }

    public void callAsync(String namePath, RSBItem input, RSBCallback callback, RSBItem output) { throw new UnsupportedOperationException(); }

    public void callAsync(String namePath, RSBItem input, RSBCallback callback, RSBItem outputItem, RSBItem meta) { throw new UnsupportedOperationException(); }

    public RSBItem[] getFeed(String namePath, RSBItem input) { throw new UnsupportedOperationException(); }

    public RSBItem[] getFeed(String namePath, RSBItem input, RSBItem metaItem) { throw new UnsupportedOperationException(); }

    public Object getService(String serviceName) { throw new UnsupportedOperationException(); }

    /**
     * A null input reaches the child, which substitutes an empty item; with no callback the child
     * collects pushes in its own list, which the caller never sees.
     */
    public void call(RSBOperation operation) throws RSBException { call(operation, null, null); }

    public void call(RSBOperation operation, RSBItem input) throws RSBException { call(operation, input, null); }

    public void call(RSBOperation operation, RSBItem input, RSBCallback callback) throws RSBException {
        operation.exec(new MemoryContext(input, callback, objects));
    }

    /**
     * The overload that takes an output item throws, unlike the shorter call overloads.
     */
    public void call(RSBOperation operation, RSBItem input, RSBCallback callback, RSBItem outputItem) { throw new UnsupportedOperationException(); }

    /**
     * Runs the operation to completion in a callback-less child and returns everything it pushed,
     * in push order; output set but never pushed is left out.
     */
    public RSBItem[] getFeed(RSBOperation operation, RSBItem input) throws RSBException {
        MemoryContext child = new MemoryContext(input, null, objects);
        operation.exec(child);
        return child.pushed.toArray(new RSBItem[0]);
    }

    /**
     * The meta item is ignored.
     */
    public RSBItem[] getFeed(RSBOperation operation, RSBItem input, RSBItem metaItem) throws RSBException { return getFeed(operation, input); }

    /**
     * Returns null for a key that was never set.
     */
    public Object getObject(String key) { return objects.get(key); }

    public void setObject(String key, Object value) { objects.put(key, value); }

    /**
     * The whole feed is produced before iteration starts, so the iterator walks a finished array.
     */
    public RSBIterator iterate(RSBOperation operation, RSBItem input) throws RSBException {
        return new MemoryIterator(getFeed(operation, input));
    }

    public RSBIterator iterate(String nameWithPath, RSBItem input) { throw new UnsupportedOperationException(); }
}
