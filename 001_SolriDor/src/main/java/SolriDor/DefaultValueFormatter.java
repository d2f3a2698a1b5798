/*
 * Returns the first parameter, or "", when the attribute is absent (null); for a present attribute
 * it returns the second parameter, or the original value when there is none.
 */
package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class DefaultValueFormatter extends FormatterBase implements RSBFormatter
{
	public String info()
	{
		return "<rsb:info title='[rss:attr | def([notexists][, exists])]' "
				+ "desc='Checks for the existence of an attribute and returns the specified parameter value if it does not.'>"
				+ "<ns prefix=String         name=http://www.belvomex.com/formatters/string />"
				+ "<input name='notexists'    desc='The optional value to return if the attribute value does not exist.' default=''/>"
				+ "<input name='exists' desc='The optional value to return if the original attribute exists. If not specified, the original value of the attribute is returned.'/>"
				+ "<output desc='Returns the first parameter if the attribute does not exist, the second parameter if it does.'/>"
				+ "</rsb:info>";

	}

	// supports 2 arguments
	public String format(String value, String[] params) throws RSBException
	{
		// params must be non-null because its length is read. For example, def("n/a","yes") gives
		// "yes" for "x", while def("n/a") gives "x".
		String exists = params.length < 2 ? value : params[1];

		// Only null counts as absent; an empty string is a present value and takes the exists
		// branch.
		if (value == null)
		{ // attribute does not exist
			return params.length < 1 ? "" : params[0];
		}
		return exists;
	}
}
