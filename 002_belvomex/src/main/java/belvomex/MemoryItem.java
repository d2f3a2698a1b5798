/*
 * Stores attributes in two parallel lists, names and their value vectors, plus a map from
 * lower-cased name to list position. Every lookup goes through that map, and every write goes
 * through create, which appends a new name at the end. Removing one attribute renumbers the map so
 * that positions stay aligned with both lists. Namespaces and the vector flag are kept apart from
 * the attributes and are only stored and returned.
 */
package belvomex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Plain in-memory RSBItem. Attribute names are case-insensitive (kept lower-case), multi-valued
 * and kept in insertion order. The key index maps each name to its position and is live: a name
 * added to it reads the values at that position.
 */
public class MemoryItem implements RSBItem {
    /**
     * Names in insertion order, lower-cased; position k here matches position k in values and is
     * the number keyIndex holds for that name.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<Vector<String>> values = new ArrayList<Vector<String>>();
    private final HashMap<String, Integer> keyIndex = new HashMap<String, Integer>();
    private final HashMap<String, String> namespaces = new HashMap<String, String>();
    private boolean vector;

    private Vector<String> find(String name) {
        // A null name is looked up as the empty string and other names are lower-cased, so "Size"
        // and "SIZE" find the same values.
        Integer i = keyIndex.get(name == null ? "" : name.toLowerCase());
        return i == null ? null : values.get(i);
    }

    private Vector<String> create(String name) {
        Vector<String> v = find(name);
        if (v == null) {
            v = new Vector<String>();
            // The new position is the list size taken before the adds below, so a third name gets
            // position 2.
            keyIndex.put(name.toLowerCase(), values.size());
            names.add(name.toLowerCase());
            values.add(v);
        }
        return v;
    }

    public String getAttr(String name) { return getAttr(name, 0); }

    public String getAttr(String name, int index) {
        Vector<String> v = find(name);
        // An index outside the stored values, including a negative one, gives null rather than
        // throwing.
        return v == null || index < 0 || index >= v.size() ? null : v.get(index);
    }

    public int getAttrCount(String name) {
        Vector<String> v = find(name);
        return v == null ? 0 : v.size();
    }

    public String[] listAttrs() { return names.toArray(new String[0]); }

    public String[] listAttrs(String namespacePrefix) {
        ArrayList<String> out = new ArrayList<String>();
        for (String n : names)
            if (n.startsWith(namespacePrefix.toLowerCase())) out.add(n);
        return out.toArray(new String[0]);
    }

    public void setAttr(String name, String value) { setAttr(name, value, 0); }

    public void setAttr(String name, String value, int index) {
        Vector<String> v = create(name);
        while (v.size() <= index) v.add(null);
        v.set(index, value);
    }

    public void setAttr(int attrIndex, String value) { setAttr(attrIndex, value, 0); }

    /**
     * attrIndex picks a name by its position in names; a position out of range throws
     * IndexOutOfBoundsException.
     */
    public void setAttr(int attrIndex, String value, int valueIndex) { setAttr(names.get(attrIndex), value, valueIndex); }

    /** Clears one attribute; a null or "*" name clears them all. */
    public void clearAttrs(String name) {
        if (name == null || name.equals("*")) {
            // Clearing everything leaves the namespaces and the vector flag as they were.
            names.clear();
            values.clear();
            keyIndex.clear();
            return;
        }
        Integer i = keyIndex.get(name.toLowerCase());
        if (i == null) return;
        names.remove((int) i);
        values.remove((int) i);
        // Drops the removed name's entry, then moves every later position down by one so the map
        // matches the shortened lists again: clearing b from a, b, c takes c from 2 to 1.
        keyIndex.values().removeIf(p -> p.equals(i));
        keyIndex.replaceAll((k, p) -> p > i ? p - 1 : p);
    }

    public void copyFrom(RSBItem item) throws RSBException {
        // Starts empty, then appends each source value in order, so the names come out lower-cased
        // and in the source's listing order.
        clearAttrs(null);
        for (String n : item.listAttrs())
            for (int i = 0; i < item.getAttrCount(n); i++) appendAttr(n, item.getAttr(n, i));
    }

    public String getNamespace(String nsShortName) { return namespaces.get(nsShortName); }

    public void setNamespace(String nsShortName, String nsPrefix) { namespaces.put(nsShortName, nsPrefix); }

    public void useVectorItem(boolean isVector) { vector = isVector; }

    public boolean isVectorItem() { return vector; }

    public HashMap getKeyIndex() { return keyIndex; }

    public void setKeyIndex(HashMap keyIndex) { throw new UnsupportedOperationException(); }

    public Vector getValues() { throw new UnsupportedOperationException(); }

    public void setValues(Vector values) { throw new UnsupportedOperationException(); }

    public int getAttrIndex(String name) {
        Integer i = keyIndex.get(name.toLowerCase());
        return i == null ? -1 : i;
    }

    public void appendAttr(String name, String value) { create(name).add(value); }

    public void setAttrValues(String name, Vector values) { throw new UnsupportedOperationException(); }

    public String getAttr(int attrIndex) { return getAttr(names.get(attrIndex)); }

    public String getAttr(int attrIndex, int index) { return getAttr(names.get(attrIndex), index); }

    /**
     * Unlike getAttrCount(String), a position out of range throws instead of giving 0.
     */
    public int getAttrCount(int attrIndex) { return values.get(attrIndex).size(); }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++)
            for (String v : values.get(i)) sb.append(names.get(i)).append('=').append(v).append('\n');
        return sb.toString();
    }
}
