package belvomex;

import java.util.HashMap;
import java.util.Vector;

/**
 * BelvoMex Item.
 * 
 */

public interface RSBItem {
    /**
     * Gets the first value of the specified attribute.
     */
    public String getAttr(String name) throws RSBException;
    /**
     * Gets the specified value of the specified attribute.
     */
    public String getAttr(String name, int index) throws RSBException;
    /**
     * Returns the number of values in the specified attribute.
     */
    public int getAttrCount(String name) throws RSBException;
    /**
     * List attribute names in the item.
     */
	public String[] listAttrs();
	/**
	 * List only attributes matching to given namespace prefix.
	 */
	public String[] listAttrs(String namespacePrefix);
	/**
     * Sets the first value of the specified attribute. 
     */
    public void setAttr(String name, String value) throws RSBException;
    /**
     * Sets the specified values of the specified attribute. 
     */
    public void setAttr(String name, String value, int index) throws RSBException;
    /**
     * Sets the first value of the specified attribute.
     */
    public void setAttr(int attrIndex, String value) throws RSBException;
    /**
     * Sets the specified values of the specified attribute.
     */
    public void setAttr(int attrIndex, String value, int valueIndex) throws RSBException;
    /**
     * Clears values of all attributes with the given name. 
     */
    public void clearAttrs(String name) throws RSBException;
    /**
     * Copies content of one RSBItem object over another.
     */
    public void copyFrom(RSBItem item) throws RSBException;
	/**
	 * Returns namespace prefix for the given namespace shortcut.
	 */
	public String getNamespace(String nsShortName);
	/**
	 * Sets namespace prefix for the given namespace shortcut.
	 */
	public void setNamespace(String nsShortName, String nsPrefix) throws RSBException;

    /**
     * Changes behavior of RSBItem to an vector storage type
     * (does NOT convert data between the types on the fly).
     */
	public void useVectorItem(boolean isVector);
     /**
     * Indicates whether the item has a vector storage type.
     */
	public boolean isVectorItem();
	
	// Methods specific to vector items:
    /**
     * Returns a HashMap index from the HashMap-based RSBItem (vector item support).
     */
	HashMap getKeyIndex() throws RSBException;
    /**
     * Stores the HashMap index (vector item support).
     */
	void setKeyIndex(HashMap keyIndex) throws RSBException;
    /**
     * Returns the Values object of the Vector-based RSBItem (vector item support).
     */
	Vector getValues() throws RSBException;
    /**
     * Stores the Vector-based Values object from a Vector Item (vector item support).
     */
	void setValues(Vector values) throws RSBException;
    /**
     * Returns a position of an attribute's first value in the item.
     */
	int getAttrIndex(String name) throws RSBException;
    /**
     * Appends a value by attribute name.
     */
	void appendAttr(String name, String value) throws RSBException;
    /**
     * Stores a vector set of values for the specified attribute by name.
     */
	void setAttrValues(String name, Vector values) throws RSBException;
	/**
	 * Optimized method for fast reading of attribute values from the item (by index).
	 */
	String getAttr(int attrIndex) throws RSBException;
	/**
	 * Optimized method for fast reading of attribute values from the item (by index).
	 */
	String getAttr(int attrIndex, int index) throws RSBException;
	/**
	 * Optimized method for fast reading of attribute values from the item (by index).
	 */
	int getAttrCount(int attrIndex) throws RSBException;
}
