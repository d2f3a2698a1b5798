package SolriDor;

/** A dialect rewrite of one kind of expression node. */
public interface ExpressionTransform {
	boolean matches(AbstractNamedElement element);

	BaseValue transform(AbstractNamedElement element) throws Exception;
}
