package SolriDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops repeated comparisons from the AND chain of a statement's condition: a = 1 AND b = 2 AND
 * a = 1 becomes a = 1 AND b = 2. Each comparison is validated first.
 */
class CriteriaMinimizer {

    public void minimize(SqlCommand command) throws Exception {
        Context statement = command.getStatement();
        Filter condition = statement.getCondition();
        if (condition == null)
            return;
        List<Filter> terms = new ArrayList<Filter>();
        collect(condition, terms);
        List<String> seen = new ArrayList<String>();
        Filter result = null;
        for (Filter term : terms) {
            term.validate();
            String key = key(term);
            if (key != null && seen.contains(key))
                continue;
            seen.add(key);
            result = result == null ? term : new LogicalExpression(result, LogicalOperator.And, term);
        }
        statement.setCondition(result);
    }

    private static void collect(Filter f, List<Filter> terms) {
        if (f instanceof LogicalExpression && ((LogicalExpression) f).getOperator() == LogicalOperator.And) {
            collect(((LogicalExpression) f).getLeft(), terms);
            collect(((LogicalExpression) f).getRight(), terms);
        } else {
            terms.add(f);
        }
    }

    /** Column, operator and literal of a simple comparison; null for anything else. */
    private static String key(Filter f) {
        if (!(f instanceof ComparisonExpression))
            return null;
        ComparisonExpression c = (ComparisonExpression) f;
        String column = c.getLeftColumn();
        if (column == null || c.getRight() instanceof AbstractNamedElement)
            return null;
        return column.toLowerCase() + " " + c.getOperator() + " " + c.getRight().getConfig().getText("");
    }
}
