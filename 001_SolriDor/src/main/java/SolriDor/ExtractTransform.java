/*
 * Checks EXTRACT calls that have exactly two arguments. The node comes back unchanged when the
 * first argument names a known date part; any other part raises an RSBException.
 */
package SolriDor;

import java.util.Arrays;
import java.util.List;

import belvomex.RSBException;

/** Checks an EXTRACT(part, value) call: the part must be a quoted date part name. */
class ExtractTransform implements ExpressionTransform {
	private static final List<String> PARTS = Arrays.asList("YEAR", "QUARTER", "MONTH", "WEEK", "DAY", "HOUR",
			"MINUTE", "SECOND", "MILLISECOND", "MICROSECOND");

	@Override
	public boolean matches(AbstractNamedElement element) {
		return element instanceof FunctionCall && StringUtils.equalsIgnoreCase("EXTRACT", element.getName())
				&& ((FunctionCall) element).getArguments().size() == 2;
	}

	@Override
	public BaseValue transform(AbstractNamedElement element) throws Exception {
		BaseValue part = (BaseValue) ((FunctionCall) element).getArguments().get(0);
		String name = part.getConfig().getText("");
		// The check ignores case, so "year" passes and "Week" passes, but "DECADE" fails.
		if (!PARTS.contains(name.toUpperCase()))
			throw new RSBException("Function", "EXTRACT does not know the date part [" + name + "].");
		return element;
	}
}
