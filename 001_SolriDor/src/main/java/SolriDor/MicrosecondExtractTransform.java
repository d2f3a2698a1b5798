/*
 * matches accepts only a FunctionCall named MICROSECOND in any letter case with exactly one
 * argument. transform relies on that check, since it casts the element and reads argument 0. The
 * string-typed FieldSpec and the ExtractTransform are static and shared by every call.
 */
package SolriDor;

/**
 * Rewrites MICROSECOND(x) as EXTRACT(MICROSECOND, x) and hands the result to
 * the EXTRACT transform.
 */
final class MicrosecondExtractTransform implements ExpressionTransform {

	private static final String PART_NAME = "MICROSECOND";
	private static final FieldSpec ARG_SPEC = new FieldSpec(new SchemaInfo(ValueType.STRING, PART_NAME));
	private static final ExtractTransform delegate = new ExtractTransform();

	@Override
	public BaseValue transform(AbstractNamedElement element) throws Exception {
		FunctionCall fn = (FunctionCall) element;
		FunctionCall extractCall = null;
		ExpressionList args = new ExpressionList<>();
		args.add(ARG_SPEC);
		args.add(fn.getArguments().get(0));
		// The label is passed on only when the original call has one.
		if(fn.hasLabel())
			extractCall = new FunctionCall("EXTRACT", fn.getLabel(), args);
		else
			extractCall = new FunctionCall("EXTRACT", args);
		return delegate.transform(extractCall);
	}

	@Override
	public boolean matches(AbstractNamedElement element) {
		return element instanceof FunctionCall && StringUtils.equalsIgnoreCase(PART_NAME, element.getName())
				&& ((FunctionCall) element).getArguments().size() == 1;
	}
}
