/*
 * Holds two sub-filters and the operator that joins them. Validation checks only the two
 * sub-filters, left first, and the operator plays no part in it.
 */
package SolriDor;

/** Two filters joined by AND or OR. */
public class LogicalExpression extends CompoundFilter {
    private final Filter left;
    private final LogicalOperator operator;
    private final Filter right;

    public LogicalExpression(Filter left, LogicalOperator operator, Filter right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Filter getLeft() {
        return left;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public Filter getRight() {
        return right;
    }

    @Override
    public void validate() throws Exception {
        // If the left filter fails, its exception leaves at once and the right filter is never
        // checked.
        left.validate();
        right.validate();
    }
}
