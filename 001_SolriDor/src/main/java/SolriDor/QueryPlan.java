package SolriDor;

/** The plan a predicate is evaluated against; the predicates here only pass it along. */
public interface QueryPlan {
}
