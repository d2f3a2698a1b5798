/*
 * Recursive-descent parser: parseSelect reads a whole SELECT. parseOr, parseAnd and
 * parseComparison build the WHERE tree with AND binding tighter than OR, and parseValue reads the
 * operands. Every method moves the one shared TokenReader position, using peek().consume() for
 * optional words and expect() for required ones. parseComparison and parseValue step back with
 * mark() and rewind() to read tokens again another way.
 */
package SolriDor;

import java.util.Arrays;
import java.util.List;

import belvomex.RSBException;

/** Reads the parts of SQL statements from a TokenReader. */
public class SqlParser {
    /** Words that end a table name or value list and cannot be an alias. */
    private static final List<String> KEYWORDS = Arrays.asList("WHERE", "FROM", "UNION", "EXCEPT", "INTERSECT",
            "AND", "OR", "LIKE", "ORDER", "GROUP", "ON", "AS", "EXISTS");

    /** WHERE cond, or null when no WHERE follows. */
    public static Filter parseCondition(TokenReader tr, Context context) throws Exception {
        return tr.peek().consume("WHERE") ? parseOr(tr) : null;
    }

    /** An optional ";", then the statement must end. */
    public static void parseTail(Context context, TokenReader tr) throws Exception {
        tr.peek().consume(";");
        if (!tr.isEnd())
            throw tr.error("Unexpected " + TokenReader.describe(tr.peek()) + " after the end of the statement.");
    }

    /** The "(SELECT ...)" after WHERE EXISTS. */
    public static WhereClause parseWhereClause(TokenReader tr, Database database) throws Exception {
        tr.expect("(");
        SqlStatement exists = parseSelect(tr);
        tr.expect(")");
        return new WhereClause(exists);
    }

    /** [catalog.][schema.]table; the name is null when the statement ends before it. */
    public static Query parseTableName(TokenReader tr, Database database) throws Exception {
        // Each name read shifts the earlier ones left. After "a" the parts are (null, null, a),
        // after "a.b" (null, a, b) and after "a.b.c" (a, b, c), so the last name read is always
        // the table; at most three are read.
        String[] parts = new String[3];
        int count = 0;
        do {
            Token t = tr.peek();
            // A keyword or a token that is not a name stops the loop, leaving every part null when
            // the first token is not a name.
            if (!isName(t))
                break;
            tr.next();
            System.arraycopy(parts, 1, parts, 0, 2);
            parts[2] = t.value;
            count++;
        } while (count < 3 && tr.peek().consume("."));
        return new Query(parts[0], parts[1], parts[2]);
    }

    /** The table's alias, [AS] name, or null. */
    public static Target parseTarget(TokenReader tr, Context context) throws Exception {
        String alias = parseAlias(tr);
        return alias == null ? null : new Target(alias);
    }

    /** SELECT columns FROM source [WHERE cond] [UNION [ALL] | EXCEPT | INTERSECT select]. */
    static SelectStatement parseSelect(TokenReader tr) throws Exception {
        SelectStatement s = new SelectStatement();
        tr.expect("SELECT");
        do {
            // * gives a column with neither value nor alias.
            if (tr.peek().consume("*"))
                s.columns.add(new SelectColumn(null, null));
            else
                s.columns.add(new SelectColumn(parseValue(tr), parseAlias(tr)));
        } while (tr.peek().consume(","));
        tr.expect("FROM");
        // A parenthesis after FROM opens a nested SELECT, which must be closed before its alias is
        // read.
        if (tr.peek().consume("(")) {
            SqlStatement nested = parseSelect(tr);
            tr.expect(")");
            s.source = new TableNode(null, nested, parseAlias(tr));
        } else {
            Query table = parseTableName(tr, null);
            // For example "SELECT a FROM WHERE" fails here, since WHERE is a keyword and no name
            // is read.
            if (table.getName() == null)
                throw tr.error("Expected table name but found " + TokenReader.describe(tr.peek()) + ".");
            s.source = new TableNode(table, null, parseAlias(tr));
        }
        s.filter = parseCondition(tr, s);
        SetOperator op = null;
        if (tr.peek().consume("UNION"))
            op = tr.peek().consume("ALL") ? SetOperator.UNION_ALL : SetOperator.UNION;
        else if (tr.peek().consume("EXCEPT"))
            op = SetOperator.EXCEPT;
        else if (tr.peek().consume("INTERSECT"))
            op = SetOperator.INTERSECT;
        // The following SELECT is parsed recursively, so A UNION B EXCEPT C nests to the right:
        // A's union holds B, and B's union holds C.
        if (op != null)
            s.union = new UnionClause(op, parseSelect(tr));
        return s;
    }

    private static Filter parseOr(TokenReader tr) throws Exception {
        Filter f = parseAnd(tr);
        // Left-associative, so a OR b OR c becomes ((a OR b) OR c); each operand comes from
        // parseAnd, so AND groups first.
        while (tr.peek().consume("OR"))
            f = new LogicalExpression(f, LogicalOperator.Or, parseAnd(tr));
        return f;
    }

    private static Filter parseAnd(TokenReader tr) throws Exception {
        Filter f = parseComparison(tr);
        while (tr.peek().consume("AND"))
            f = new LogicalExpression(f, LogicalOperator.And, parseComparison(tr));
        return f;
    }

    private static Filter parseComparison(TokenReader tr) throws Exception {
        int mark = tr.mark();
        // If reading a condition inside the parenthesis throws an RSBException, the reader returns
        // to the position before it and the tokens are read again as a plain comparison.
        if (tr.peek().consume("(")) {
            // a parenthesised condition, unless it turns out to be a value such as (1) = a
            try {
                Filter f = parseOr(tr);
                tr.expect(")");
                return f;
            } catch (RSBException e) {
                tr.rewind(mark);
            }
        }
        BaseValue left = parseValue(tr);
        Token t = tr.next();
        if (t.type == TokenType.Word && t.value.equalsIgnoreCase("IS")) {
            // IS [NOT] NULL is read as = NULL or <> NULL, which SqlBuilder writes back as IS [NOT] NULL
            ComparisonOperator is = tr.peek().consume("NOT") ? ComparisonOperator.NOT_EQUAL : ComparisonOperator.EQUAL;
            tr.expect("NULL");
            return new ComparisonExpression(left, is, new FieldSpec(ValueType.NULL, null));
        }
        ComparisonOperator op;
        switch (t.value.toUpperCase()) {
            case "=": op = ComparisonOperator.EQUAL; break;
            case "<>": case "!=": op = ComparisonOperator.NOT_EQUAL; break;
            case "LIKE": op = t.type == TokenType.Word ? ComparisonOperator.LIKE : null; break;
            case "<": op = ComparisonOperator.SMALLER; break;
            case "<=": op = ComparisonOperator.SMALLER_EQUAL; break;
            case ">": op = ComparisonOperator.BIGGER; break;
            case ">=": op = ComparisonOperator.BIGGER_EQUAL; break;
            default: op = null;
        }
        // A Text or Number token whose value is spelled like an operator is rejected here along
        // with any unknown token; LIKE above counts only as a word for the same reason.
        if (op == null || (t.type != TokenType.Symbol && t.type != TokenType.Word))
            throw tr.error("Expected a comparison operator but found " + TokenReader.describe(t) + ".");
        return new ComparisonExpression(left, op, parseValue(tr));
    }

    /** A literal, a parameter (@p1), a column (t.a) or a function call f(a, b). */
    private static BaseValue parseValue(TokenReader tr) throws Exception {
        Token t = tr.next();
        switch (t.type) {
            case Text:
                return new FieldSpec(ValueType.STRING, t.value);
            case Number:
                return new FieldSpec(ValueType.NUMBER, t.value);
            case Word:
                if (t.value.equalsIgnoreCase("NULL"))
                    return new FieldSpec(ValueType.NULL, null);
                // A word starting with @ is a parameter, a FieldSpec built from the name alone.
                if (t.value.startsWith("@"))
                    return new FieldSpec(t.value);
                // A word followed by "(" is a function call: "f()" gives an empty argument list,
                // otherwise values separated by commas up to ")".
                if (tr.peek().consume("(")) {
                    ExpressionList<BaseValue> args = new ExpressionList<BaseValue>();
                    if (!tr.peek().consume(")")) {
                        do {
                            args.add(parseValue(tr));
                        } while (tr.peek().consume(","));
                        tr.expect(")");
                    }
                    return new FunctionCall(t.value, args);
                }
                // fall through: a column name
            case QuotedName:
                // Keyword words skip this block and fail in default, so "SELECT FROM t" reports a
                // missing value. Otherwise the reader steps back over the name just read to take
                // it again as a dotted path.
                if (t.type == TokenType.QuotedName || !KEYWORDS.contains(t.value.toUpperCase())) {
                    tr.rewind(tr.mark() - 1);
                    Query name = parseTableName(tr, null);
                    // The parts before the last become the column's table: "t.a" gives table t,
                    // "s.t.a" gives schema s and table t, and a plain "a" no table.
                    Query table = name.getSchema() == null ? null : new Query(null, name.getCatalog(), name.getSchema());
                    return new ColumnReference(table, name.getName());
                }
            default:
                throw tr.error("Expected a value but found " + TokenReader.describe(t) + ".");
        }
    }

    private static String parseAlias(TokenReader tr) {
        // After AS any word is taken, even a keyword. Without AS a keyword is left in place, so in
        // "FROM t WHERE" the WHERE is not taken as an alias; quoted names are always accepted.
        boolean as = tr.peek().consume("AS");
        Token t = tr.peek();
        if (t.type == TokenType.QuotedName || (t.type == TokenType.Word && (as || !KEYWORDS.contains(t.value.toUpperCase())))) {
            tr.next();
            return t.value;
        }
        return null;
    }

    private static boolean isName(Token t) {
        return t.type == TokenType.QuotedName || (t.type == TokenType.Word && !KEYWORDS.contains(t.value.toUpperCase()));
    }
}
