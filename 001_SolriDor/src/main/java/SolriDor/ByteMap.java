/*
 * Maps string keys to byte arrays in a Hashtable; get returns null when a key is absent.
 */
package SolriDor;

import java.util.Hashtable;

class ByteMap
{
	private Hashtable table = new Hashtable();
	
	public void put(String key, byte[] value)
	{
		table.put(key, value);
	}
	
	public byte[] get(String key)
	{
		if(table.containsKey(key))
			return (byte[])table.get(key);
			
		return null;
	}
}
