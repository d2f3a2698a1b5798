/*
 * build() walks the statement's columns, source, filter and union in that order, and write()
 * recurses over each value tree, choosing the text by node type. When a value list is given,
 * literals and parameters are appended to it in the order their ? markers appear in the text.
 * Nested sources and unions are written by child builders that share the list, the parameter array
 * and the parameter position, so numbering runs through the whole text. These three are held in
 * fields during a build rather than passed along.
 */
package SolriDor;

import java.util.List;

/**
 * Writes a parsed SELECT back as SQL text: its columns, its table, a WHERE that may replace its
 * own and the set operator with the query that follows it. build() writes literals and
 * parameters as they are; build(values, parameters) writes ? for each literal and parameter
 * (@name, taking parameters in order) and collects their values.
 */
public class SqlBuilder {
    private SqlStatement statement;
    private Filter where;
    /**
     * whereSet lets setWhere(null) drop the statement's own filter, which a null check on where
     * alone could not tell apart from no replacement.
     */
    private boolean whereSet;

    public static SqlBuilder create() {
        return new SqlBuilder();
    }

    public SqlBuilder setStatement(SqlStatement statement) {
        this.statement = statement;
        return this;
    }

    public SqlBuilder setWhere(Filter where) {
        this.where = where;
        this.whereSet = true;
        return this;
    }

    private List<Object> values;
    private Object[] parameters;
    private int nextParameter;

    public String build() throws Exception {
        return build(null, null);
    }

    public String build(List<Object> values, Object[] parameters) throws Exception {
        this.values = values;
        this.parameters = parameters;
        SelectStatement select = statement.getSelect();
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < select.getColumns().size(); i++) {
            SelectColumn c = select.getColumns().get(i);
            if (i > 0)
                sb.append(", ");
            // A column with no value stands for *.
            if (c.getValue() == null)
                sb.append('*');
            else
                write(sb, c.getValue());
            // An explicit column label wins; otherwise a named value's own label is used, so
            // either way the text ends with " AS label".
            if (c.getLabel() != null)
                sb.append(" AS ").append(name(c.getLabel()));
            else if (c.getValue() instanceof AbstractNamedElement && ((AbstractNamedElement) c.getValue()).getLabel() != null)
                sb.append(" AS ").append(name(((AbstractNamedElement) c.getValue()).getLabel()));
        }
        sb.append(" FROM ");
        // A nested source is written in parentheses by a child builder.
        if (statement.getSource().isNested())
            sb.append('(').append(nested(statement.getSource().getQuery())).append(')');
        else
            sb.append(table(statement.getTable()));
        if (statement.getSource().getAlias() != null)
            sb.append(' ').append(name(statement.getSource().getAlias()));
        // The replacement filter is used whenever setWhere was called, even with null, and it
        // applies only at this level: child builders never get one.
        Filter f = whereSet ? where : statement.getFilter();
        if (f != null) {
            sb.append(" WHERE ");
            write(sb, f);
        }
        // Underscores in the operator name become spaces, so UNION_ALL is written "UNION ALL".
        if (statement.hasUnion())
            sb.append(' ').append(statement.getUnion().getOperator().name().replace('_', ' ')).append(' ').append(nested(statement.getUnion().getQuery()));
        return sb.toString();
    }

    private void write(StringBuilder sb, BaseValue v) throws Exception {
        if (v instanceof LogicalExpression) {
            LogicalExpression l = (LogicalExpression) v;
            // Each logical pair gets its own parentheses, so grouping is kept whatever the
            // precedence: (a OR b) AND c is written "((a = 1 OR b = 2) AND c = 3)" for such
            // comparisons.
            sb.append('(');
            write(sb, l.getLeft());
            sb.append(l.getOperator() == LogicalOperator.And ? " AND " : " OR ");
            write(sb, l.getRight());
            sb.append(')');
        } else if (v instanceof ComparisonExpression) {
            ComparisonExpression c = (ComparisonExpression) v;
            write(sb, c.getLeft());
            if (isNull(c.getRight()) && (c.getOperator() == ComparisonOperator.EQUAL || c.getOperator() == ComparisonOperator.NOT_EQUAL)) {
                // = NULL never matches in SQL; a value compared with NULL is tested with IS [NOT] NULL
                sb.append(c.getOperator() == ComparisonOperator.EQUAL ? " IS NULL" : " IS NOT NULL");
                return;
            }
            sb.append(' ').append(operator(c.getOperator())).append(' ');
            write(sb, c.getRight());
        } else if (v instanceof ColumnReference) {
            ColumnReference c = (ColumnReference) v;
            if (c.getNamespace() != null)
                sb.append(table(c.getNamespace())).append('.');
            sb.append(name(c.getName()));
        } else if (v instanceof FunctionCall) {
            FunctionCall f = (FunctionCall) v;
            sb.append(f.getName()).append('(');
            for (int i = 0; i < f.getArguments().size(); i++) {
                if (i > 0)
                    sb.append(", ");
                write(sb, (BaseValue) f.getArguments().get(i));
            }
            sb.append(')');
        } else if (v instanceof FieldSpec) {
            FieldSpec f = (FieldSpec) v;
            Object value = f.getValue();
            // The cases run in order. A name without config and no leading @ is written as a name,
            // and an @name is written literally when no list is kept. With a list, an @name takes
            // the next parameter (null once they run out) and writes ?. A configured null is NULL;
            // other literals become ? with a list, or inline text.
            if (!f.hasConfig() && !f.getName().startsWith("@"))
                sb.append(name(f.getName()));
            else if (!f.hasConfig() && values == null)
                sb.append(f.getName());
            else if (!f.hasConfig()) {
                values.add(parameters != null && nextParameter < parameters.length ? parameters[nextParameter] : null);
                nextParameter++;
                sb.append('?');
            }
            else if (value == null)
                sb.append("NULL");
            else if (values != null) {
                values.add(value);
                sb.append('?');
            } else if (value instanceof String)
                sb.append('\'').append(((String) value).replace("'", "''")).append('\'');
            else
                sb.append(value);
        } else {
            throw new IllegalArgumentException("The node " + v.getClass().getSimpleName() + " cannot be written as SQL.");
        }
    }

    private String nested(SqlStatement query) throws Exception {
        SqlBuilder b = SqlBuilder.create().setStatement(query);
        // The child starts at this builder's position and hands its end position back: with
        // parameters {x, y} and @a in the outer query and @b in its union, @a takes x and @b takes
        // y.
        b.nextParameter = nextParameter;
        String sql = b.build(values, parameters);
        nextParameter = b.nextParameter;
        return sql;
    }

    private static boolean isNull(BaseValue v) {
        return v instanceof FieldSpec && ((FieldSpec) v).hasConfig() && ((FieldSpec) v).getValue() == null;
    }

    private static String operator(ComparisonOperator op) {
        switch (op) {
        case EQUAL: return "=";
        case NOT_EQUAL: return "<>";
        case LIKE: return "LIKE";
        case SMALLER: return "<";
        case SMALLER_EQUAL: return "<=";
        case BIGGER: return ">";
        // Any operator not listed, BIGGER_EQUAL among them, is written ">=".
        default: return ">=";
        }
    }

    private static String table(Query q) {
        StringBuilder sb = new StringBuilder();
        // Null parts are skipped, so a table with only schema and name gives "schema.name".
        for (String part : new String[] { q.getCatalog(), q.getSchema(), q.getName() })
            if (part != null)
                sb.append(sb.length() > 0 ? "." : "").append(name(part));
        return sb.toString();
    }

    /** A plain name as it is; any other in double quotes. */
    private static String name(String n) {
        // my_col stays as it is; my col is written in double quotes, and a"b becomes "a""b" with
        // the inner quote doubled.
        return n.matches("[A-Za-z_][A-Za-z0-9_]*") ? n : "\"" + n.replace("\"", "\"\"") + "\"";
    }
}
