/*
 * A tree node holding a name, a value, a list of values, lazily created parallel key and value
 * lists, children with a name index, and a stack of StateFrames. While a frame is pushed (depth >=
 * 0), addValue and addPair write to the top frame, and mutationCount decides whether they also
 * reach the node's own lists. mutationCount drops to zero on each push and rises with each
 * recordValue. popState flushes the top frame and passes its text to the frame below, or to
 * valueList when no frame is left. reset clears the node and every child under it.
 */
package SolriDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBException;

public class ElementNode {

    private String name = "";
    private String value = "";

    private ArrayList<String> valueList = new ArrayList<>();
    private ArrayList<String> keys = null;
    private ArrayList<String> vals = null;

    /**
     * Frames sit in push order; depth is the index of the top frame and is -1 when none is pushed.
     */
    private Vector<StateFrame> stack = null;
    private int depth = -1;
    private ElementNode parent = null;
    private Vector<ElementNode> children = null;
    /**
     * Maps child names to 0; only the keys are used, to answer hasChild.
     */
    private Hashtable<String, Integer> childIndex = null;
    /**
     * Counts recordValue calls since the last pushState.
     */
    int mutationCount = 0;

    public ElementNode(String name, String value) {
        this(name, value, null);
    }

    public ElementNode(String name, String value, String attrValue) {
        this.name = name;
        this.value = value;
        if (attrValue != null) {
            valueList.add(attrValue);
        }
    }

    // name
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // value
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // predef attrs
    public int valueCount() {
        return valueList.size();
    }

    public ArrayList<String> getValueList() {
        return valueList;
    }

    public void addValue(String attrName) throws RSBException {
        if (depth >= 0) {
            // stacked
            StateFrame frame = stack.get(depth);
			frame.addValue(attrName);
            // Mirrored into valueList only after exactly one recordValue. Otherwise valueList is
            // emptied: after push plus two recordValue calls, addValue("a") reaches the frame and
            // clears the node's list.
            if (mutationCount == 1) {
                valueList.add(attrName);
            } else {
                clearValues();
            }
        } else {
            // global
            valueList.add(attrName);
        }
    }

    public void clearValues() {
        valueList.clear();
    }

    public String firstValue() {
        if (depth >= 0) {
            // stacked
            StateFrame frame = stack.get(0);
            // With frames pushed, this reads the bottom frame at index 0, not the top one.
            return frame.toString();
        } else {
            // direct
            return valueList.get(0);
        }
    }

    // attrs
    public boolean hasKeys() {
        return keys != null;
    }

    // attrs
    public ArrayList<String> getKeys() {
        return keys;
    }

    // attrs
    public ArrayList<String> getVals() {
        return vals;
    }

    public void addPair(String key, String val) throws RSBException {
        // Both lists are created together and kept at equal length, so index i of keys pairs with
        // index i of vals.
        if (keys == null) {
            keys = new ArrayList<>();
        }
        if (vals == null) {
            vals = new ArrayList<>();
        }
        if (depth >= 0) {
            // stacked
            StateFrame frame = stack.get(depth);
			frame.addPair(key, val);
            // As with addValue, the pair reaches the node lists only after exactly one
            // recordValue; otherwise it goes to the frame alone.
            if (mutationCount == 1) {
                keys.add(key);
                vals.add(val);
            }
        } else {
            // global
            keys.add(key);
            vals.add(val);
        }
    }

    public void clearPairs() {
        if (keys != null) {
            keys.clear();
        }
        if (vals != null) {
            vals.clear();
        }
        // Nulling the lists makes hasKeys return false until the next addPair.
        keys = null;
        vals = null;
    }

    // nav
    public ElementNode getParent() {
        return parent;
    }

    public void setParent(ElementNode parent) {
        this.parent = parent;
    }

    // nav
    public boolean hasChildren() {
        return children != null;
    }

    // nav
    public Vector<ElementNode> getChildren() {
        return children;
    }

    // nav
    public void addChild(ElementNode child) {
        if (children == null) {
            children = new Vector<>();
            childIndex = new Hashtable<>();
        }
        children.add(child);
        // A second child with the same name is still added to children; the index entry is just
        // overwritten.
        childIndex.put(child.getName(), 0);
    }

    public boolean hasChild(String name) {
        if (childIndex == null) {
            return false;
        }
        return childIndex.containsKey(name);
    }

    // stack
    public boolean isNested() {
        return depth >= 0;
    }

    public void pushState(String name, boolean buffered) {
        // lazy init
        if (stack == null) {
            stack = new Vector<>();
        }
		stack.add(new StateFrame(name, buffered));
        // After the push, depth equals stack.size() - 1.
        depth++;
        // reset transaction counter
        mutationCount = 0;
    }

    // pop
    public void popState() throws RSBException {
        // Does nothing if no frame is pushed. The top frame is flushed into the frame below, or into
        // the node's values when it was the last one, and removed.
        if (depth < 0) {
            return;
        }
        // serialize/flush
        StateFrame frame = stack.get(depth);
		frame.flush();
        // pop
        stack.remove(depth);
        depth--;
        // Push A, push B, pop: B's text is recorded into A; pop again: A's text is appended to
        // valueList.
        if (depth >= 0) {
            stack.get(depth).record(frame.toString());
        } else {
            valueList.add(frame.toString());
        }
    }

    public void recordValue(String value) throws RSBException {
        // Needs a pushed frame; with none, stack is null or depth is -1 and the lookup throws.
        StateFrame frame = stack.get(depth);
		frame.record(value);
        mutationCount++;
    }

    public void commitState() throws RSBException {
        StateFrame frame = stack.get(depth);
		frame.commit();
    }

    public void reset() throws RSBException {
        // data elements
        name = "";
        value = "";
        // predef attrs
        valueList.clear();
        // stack helpers
        if (stack != null) {
			stack.clear();
        }
        stack = null;
        depth = -1;
        mutationCount = 0;
        // parent node
        parent = null;
        // child node
        if (children != null) {
            // childIndex is never null here, since addChild creates it together with children.
            childIndex.clear();
            childIndex = null;
            // recursive reset
            Enumeration<ElementNode> e = children.elements();
            while (e.hasMoreElements()) {
                // Children are reset before the list is dropped, so the whole subtree is cleared.
                e.nextElement().reset();
            }
            children = null;
        }
    }
}
