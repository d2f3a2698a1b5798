package SolriDor;

/** The outcome of evaluating a predicate. */
public enum MatchResult {
	YES, NO
}
