/*
 * Formatter that tests whether the attribute value consists only of white space, and returns its
 * first argument (default "true") or its second (default "false").
 */
package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class IsSpaceFormatter extends FormatterBase implements RSBFormatter {
	public IsSpaceFormatter() {
	}

	@Override
	public String info() {
		return "<rsb:info title='[rss:attr | isspace([ifspace][, ifnotspace])]' desc='Return true (or ifspace) if there are only white-space characters in the attribute value and there is at least one character, false (or ifnotspace) otherwise.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='ifspace' desc='The optional value returned if the attribute value is a space.' default= 'true' /><input name='ifnotspace' desc='The optional value returned if the attribute value is not a space.' default= 'false' /><output desc='The string true/false or ifspace/ifnotspace as described.'/></rsb:info>";
	}

	@Override
	public String format(String value, String[] args)
			throws RSBException {
		// A null or short args array falls back to the defaults instead of failing.
		String ifspace = (args != null && args.length > 0) ? args[0] : "true";
		String ifnotspace = (args != null && args.length > 1) ? args[1] : "false";

		// Empty input does not count as white space, so it yields ifnotspace.
		if (StringUtils.isNullOrEmpty(value))
			return ifnotspace;

		// Uses Character.isWhitespace: "  \t" gives ifspace, and " a " gives ifnotspace at the
		// first non-space character. A no-break space does not count as white space in this test.
		for (int i = 0; i < value.length(); ++i) {
			if (!Character.isWhitespace(value.charAt(i)))
				return ifnotspace;
		}

		return ifspace;
	}
}
