package SolriDor;

/** The comparison of a filter rule; NONE when there is none. */
public enum ComparisonOperator {
   NONE, BIGGER_EQUAL, BIGGER, SMALLER, SMALLER_EQUAL, EQUAL, NOT_EQUAL, LIKE
}
