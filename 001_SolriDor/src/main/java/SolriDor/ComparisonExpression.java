package SolriDor;

import belvomex.RSBException;

/** A comparison of two values, such as a = 1 or name LIKE 'x%'. */
public class ComparisonExpression extends Filter {
    private final BaseValue left;
    private final ComparisonOperator operator;
    private final BaseValue right;

    public ComparisonExpression(BaseValue left, ComparisonOperator operator, BaseValue right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public BaseValue getLeft() {
        return left;
    }

    public BaseValue getRight() {
        return right;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    /** The column name of the left side, or null when it is not a column. */
    public String getLeftColumn() {
        return left instanceof ColumnReference ? ((ColumnReference) left).getName() : null;
    }

    public String getRightColumn() {
        return right instanceof ColumnReference ? ((ColumnReference) right).getName() : null;
    }

    @Override
    public void validate() throws Exception {
        if (left == null || right == null || operator == null)
            throw new RSBException("SQL", "The comparison is missing an operand or its operator.");
    }
}
