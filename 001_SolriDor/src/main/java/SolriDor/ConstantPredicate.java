/*
 * A predicate that needs no preparation and always evaluates to MatchResult.YES. clone returns the
 * same instance rather than a copy.
 */
package SolriDor;

final class ConstantPredicate extends PredicateBase {
	public ConstantPredicate(String value) {
		super(value);
	}

	public void prepare(QueryPlan plan, MatchResult executor) {}

	public MatchResult evaluate(QueryPlan plan) {
		return MatchResult.YES;
	}

	public Object clone() {
		return this;
	}
}
