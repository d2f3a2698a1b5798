package SolriDor;

/** A predicate the planner prepares once and then evaluates against a query plan. */
abstract class PredicateBase {
	protected final String value;

	protected PredicateBase(String value) {
		this.value = value;
	}

	public abstract void prepare(QueryPlan plan, MatchResult executor);

	public abstract MatchResult evaluate(QueryPlan plan);

	public abstract Object clone();
}
