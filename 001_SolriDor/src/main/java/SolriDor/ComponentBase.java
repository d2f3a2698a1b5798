package SolriDor;

import java.util.Hashtable;

/** The common root of the client components. */
public class ComponentBase
{
	private final Hashtable<String, String> options = new Hashtable<String, String>();

	/** "Name=value" sets an option and returns ""; "Name" alone returns its value, or null. */
	public String config(String nameValue)
	{
		int eq = nameValue.indexOf('=');
		if (eq < 0)
			return options.get(nameValue.toLowerCase());
		options.put(nameValue.substring(0, eq).toLowerCase(), nameValue.substring(eq + 1));
		return "";
	}
}
