package SolriDor;

/** One include or exclude rule of a file listing: a name pattern, or a date field compared with a date. */
public class FilterRule {
    public boolean isDate;
    public String field;
    public ComparisonOperator operator;
    /** A DateTimeValue for a date rule, otherwise the String pattern. */
    public Object value;
}
