package SolriDor;

/** A node of a query plan that a filter tree may carry (see VisitableNode). */
public interface QueryNode {
}
