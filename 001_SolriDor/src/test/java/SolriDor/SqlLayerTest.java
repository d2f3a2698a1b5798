/*
 * Tests the SQL layer from tokens to evaluation. TokenReader splits text into tokens, and
 * DeleteStatement, SqlStatement and CreateUserNode parse those tokens into trees. FilterUtils
 * evaluates the WHERE condition trees against items or plain strings. FlagVisitor reports the
 * shape of a tree, and ExceptionCollectingStep minimizes conditions. Function objects compute
 * DATEDIFF and relative date ranges or rewrite calls. The delete, item and names helpers keep each
 * test down to a statement, its input rows and the names that pass.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import belvomex.MemoryItem;
import belvomex.RSBException;
import belvomex.RSBItem;

class SqlLayerTest {

    /**
     * Every delete in these tests is parsed with null as the second argument.
     */
    static DeleteStatement delete(String sql) throws Exception {
        return new DeleteStatement(new TokenReader(sql), null);
    }

    /**
     * Pairs alternate between name and value; an odd count throws at the last index.
     */
    static MemoryItem item(String... pairs) throws RSBException {
        MemoryItem item = new MemoryItem();
        for (int i = 0; i < pairs.length; i += 2)
            item.setAttr(pairs[i], pairs[i + 1]);
        return item;
    }

    /**
     * filterItems adds matching items to the Vector in input order. "name" is the attribute read
     * when an item lacks the compared column.
     */
    static List<String> names(RSBItem[] items, Filter f) throws RSBException {
        Vector results = new Vector();
        FilterUtils.filterItems(items, "name", f, results);
        List<String> names = new ArrayList<String>();
        for (Object o : results)
            names.add(((RSBItem) o).getAttr("name"));
        return names;
    }

    @Test
    void deleteParsesTableAndFilter() throws Exception {
        DeleteStatement d = delete("DELETE FROM db.t WHERE a = 1 AND b LIKE 'x%'");
        // namespace keeps the dotted name whole as "db.t".
        assertEquals("db.t", d.namespace.getFullName());
        // AND is the root of the tree, and the LIKE comparison is its right side. The pattern is
        // read back without its quotes.
        LogicalExpression and = (LogicalExpression) d.getCondition();
        assertEquals(LogicalOperator.And, and.getOperator());
        ComparisonExpression like = (ComparisonExpression) and.getRight();
        assertEquals(ComparisonOperator.LIKE, like.getOperator());
        assertEquals("b", like.getLeftColumn());
        assertEquals("x%", like.getRight().getConfig().getText(null));

        // FROM is optional, the alias becomes the target, and WHERE EXISTS takes the subquery
        DeleteStatement plain = delete("DELETE t AS x");
        // tableName holds "t", while the alias x becomes the target's alias.
        assertEquals("t", plain.tableName);
        assertEquals("x", plain.getTarget().getAlias());
        assertNull(plain.getCondition());
        DeleteStatement exists = delete("DELETE FROM t WHERE EXISTS (SELECT id FROM u WHERE u.id = 3)");
        // EXISTS leaves getCondition null; the subquery hangs on the where clause instead.
        assertNull(exists.getCondition());
        assertEquals("u", exists.getWhereClause().getExists().getTable().getName());

        RSBException e = assertThrows(RSBException.class, () -> delete("DELETE"));
        assertEquals("Expected table name but statement ended prematurely.", e.getMessage());
        // Here the comparison operator is missing; in the next case a stray token follows a
        // complete condition.
        assertThrows(RSBException.class, () -> delete("DELETE FROM t WHERE a 1"));
        assertThrows(RSBException.class, () -> delete("DELETE FROM t WHERE a = 1 b"));
    }

    @Test
    void deleteAddsConditionsAndClonesDeep() throws Exception {
        DeleteStatement d = delete("DELETE FROM t WHERE a = 1");
        Filter a = d.getCondition();
        // The clone is taken before conditions are added, so it must keep its own single
        // condition.
        DeleteStatement copy = (DeleteStatement) d.clone();
        // Each addCondition wraps the existing condition as the left side of a new
        // LogicalExpression. After two calls the tree is ((a, b), c), with the original a object
        // at the bottom left.
        d.addCondition(new ComparisonExpression(new ColumnReference(null, "b"), ComparisonOperator.EQUAL, new FieldSpec(ValueType.NUMBER, "2")));
        d.addCondition(new ComparisonExpression(new ColumnReference(null, "c"), ComparisonOperator.EQUAL, new FieldSpec(ValueType.NUMBER, "3")));
        LogicalExpression outer = (LogicalExpression) d.getCondition();
        assertSame(a, ((LogicalExpression) outer.getLeft()).getLeft());
        assertEquals("c", ((ComparisonExpression) outer.getRight()).getLeftColumn());
        assertTrue(copy.getCondition() instanceof ComparisonExpression);
        // The clone holds a different object from the original condition, so the copy is deep.
        assertNotSame(a, copy.getCondition());
        assertEquals("t", copy.tableName);

        // writeTo hands the condition, or the WHERE EXISTS subquery, to the visitor
        FlagVisitor v = new FlagVisitor();
        d.writeTo(v);
        assertTrue(v.usesCompoundFilter());
        FlagVisitor ev = new FlagVisitor();
        delete("DELETE FROM t WHERE EXISTS (SELECT a FROM u WHERE a = 1 OR a = 2)").writeTo(ev);
        assertTrue(ev.usesCompoundFilter());
    }

    @Test
    void filterEvaluatesParsedWhere() throws Exception {
        RSBItem[] items = { item("name", "one", "a", "1", "b", "xa"), item("name", "two", "a", "1", "b", "ya"),
                item("name", "three", "a", "2", "b", "xb"), item("name", "four", "b", "x") };
        // Only "one" matches: "two" fails LIKE 'x%' on "ya", and "three" fails a = 1.
        assertEquals(List.of("one"), names(items, delete("DELETE FROM t WHERE a = 1 AND b LIKE 'x%'").getCondition()));
        // 'XB' matches "xb", so equality ignores case, and OR lets "three" in through b.
        assertEquals(List.of("one", "two", "three"), names(items, delete("DELETE FROM t WHERE a = 1 OR b = 'XB'").getCondition()));
        // the column may stand on the right; an item without the column is read through "name",
        // and one without either matches nothing
        assertEquals(List.of("three"), names(items, delete("DELETE FROM t WHERE 2 = a").getCondition()));
        // "four" has no a, so "four" is read through name: it is not 9 and matches '%', so all
        // four items pass.
        assertEquals(List.of("one", "two", "three", "four"), names(items, delete("DELETE FROM t WHERE a <> 9 AND a LIKE '%'").getCondition()));
        assertEquals(List.of(), names(new RSBItem[] { item("b", "x") }, delete("DELETE FROM t WHERE a = 1").getCondition()));

        Vector strings = new Vector();
        // The condition is applied to each string itself; "axb" fails, the null is skipped, and
        // "A.B" passes because case is ignored.
        FilterUtils.filterStrings(new String[] { "a.b", "axb", null, "A.B" }, delete("DELETE FROM t WHERE n = 'a.b'").getCondition(), strings);
        assertEquals(List.of("a.b", "A.B"), strings);
    }

    @Test
    void likeEscapesRegexCharacters() {
        // % matches any run of characters and _ matches exactly one.
        assertTrue(FilterUtils.likeMatch("a%b_", "axxbz"));
        assertTrue(FilterUtils.likeMatch("a.b", "A.B"));
        assertFalse(FilterUtils.likeMatch("a.b", "axb"));
        // Regex metacharacters in the pattern are matched literally.
        assertTrue(FilterUtils.likeMatch("a+b*{1}|c", "a+b*{1}|c"));
        assertFalse(FilterUtils.likeMatch("a+b", "aab"));
        // A backslash makes the following % literal, so "500" does not match.
        assertTrue(FilterUtils.likeMatch("50\\%", "50%"));
        assertFalse(FilterUtils.likeMatch("50\\%", "500"));
        // The Java escapes leave two backslashes in the pattern, which match one backslash in
        // "c:\dir".
        assertTrue(FilterUtils.likeMatch("c:\\\\d%", "c:\\dir"));
    }

    @Test
    void tokensAndNames() throws Exception {
        // Block and line comments are skipped. A block comment that starts with ! comes back as
        // text, '' becomes a single quote, and brackets quote a name that contains a space.
        TokenReader r = new TokenReader("/* note */ a -- rest\n /*!40101 hint*/ 'it''s' [x y]");
        assertEquals("a", FilterUtils.nextText(r));
        assertEquals("!40101 hint", FilterUtils.nextText(r));
        Token s = FilterUtils.nextNonComment(r);
        assertEquals(TokenType.Text, s.type);
        assertEquals("it's", s.value);
        assertEquals("x y", FilterUtils.nextText(r));
        assertSame(Token.END, FilterUtils.nextNonComment(r));
        // An unterminated string raises while the TokenReader is being constructed.
        assertThrows(RSBException.class, () -> new TokenReader("SELECT 'open"));

        // With no list, the name splits at the first dot. "MAIN" is found in ["main"] ignoring
        // case and kept as written. "s" is not in the list, so the default "d" becomes the first
        // part and the whole name becomes the second. A null name gives two nulls.
        assertArrayEquals(new String[] { "db", "schema.tbl" }, FilterUtils.parseTableName("db.schema.tbl", null, "d"));
        assertArrayEquals(new String[] { "MAIN", "tbl" }, FilterUtils.parseTableName("MAIN.tbl", new String[] { "main" }, "d"));
        assertArrayEquals(new String[] { "d", "s.tbl" }, FilterUtils.parseTableName("s.tbl", new String[] { "main" }, "d"));
        assertArrayEquals(new String[2], FilterUtils.parseTableName(null, null, "d"));
        // findValue finds Name ignoring case inside the AND and returns the literal value.
        assertEquals("x.[y]", FilterUtils.findValue(delete("DELETE FROM t WHERE a = 1 AND Name = 'x.[y]'").getCondition(), "name", null));
    }

    @Test
    void flagVisitorFlagsNestedTablesAndCompoundFilters() throws Exception {
        FlagVisitor v = new FlagVisitor();
        // A plain select with a function and an alias sets none of the three flags.
        v.visit(SqlStatement.parse("SELECT a, f(b) AS c FROM t WHERE a = 1"));
        assertFalse(v.usesNestedTable() || v.usesCompoundFilter() || v.usesVisitableNode());

        // The derived table u, aliased y, sets the nested-table flag, and the OR sets the
        // compound-filter flag.
        SqlStatement union = SqlStatement.parse("SELECT a FROM t UNION ALL SELECT a FROM (SELECT a FROM u) y WHERE a = 1 OR a = 2");
        assertEquals(SetOperator.UNION_ALL, union.getUnion().getOperator());
        v.visit(union);
        assertTrue(v.usesNestedTable());
        assertTrue(v.usesCompoundFilter());
        assertFalse(v.usesVisitableNode());

        SqlStatement wrapped = SqlStatement.parse("SELECT * FROM t");
        // filter is assigned directly so that the tree contains a VisitableNode.
        wrapped.filter = new VisitableNode(null);
        v.visit(wrapped);
        assertTrue(v.usesVisitableNode());

        assertThrows(RSBException.class, () -> SqlStatement.parse("SELECT a FROM"));
        // An unclosed parenthesis in a derived table raises an exception.
        assertThrows(RSBException.class, () -> SqlStatement.parse("SELECT a FROM (SELECT a FROM t"));
    }

    @Test
    void namedElementsAndFields() {
        // The query's parts and the column name are joined with dots.
        assertEquals("a.b.c", new ColumnReference(new Query(null, "a", "b"), "c").getFullName());
        assertEquals("c", new ColumnReference(null, "c").getFullName());
        // The Record pattern "@{0}" renders the parameter by name, while an empty pattern gives
        // "?". A parameter reports size -99.
        assertEquals("@p1", new FieldSpec("@p1").render(new Record("@{0}")));
        assertEquals("?", new FieldSpec("@p1").render(new Record("")));
        assertEquals(-99, new FieldSpec("@p1").getSize());
        // The German locale reads the comma as the decimal separator, so "1,5" becomes 1.5.
        FieldSpec f = new FieldSpec(ValueType.NUMBER, "1,5", java.util.Locale.GERMANY);
        assertEquals(new java.math.BigDecimal("1.5"), f.getValue());
    }

    @Test
    void createUserRendersMaskedPassword() throws Exception {
        CreateUserStatement r = new CreateUserStatement();
        r.node = new CreateUserNode(new TokenReader("CREATE USER IF NOT EXISTS bob IDENTIFIED BY 'secret'"), null);
        // The password is rendered as five asterisks, and IF NOT EXISTS is kept.
        assertEquals("CREATE USER IF NOT EXISTS bob IDENTIFIED BY '*****'", r.render());
        r.node = new CreateUserNode(new TokenReader("create user [al] identified by 'x';"), null);
        // Keywords are uppercased, the brackets around the name are removed and the trailing
        // semicolon is dropped.
        assertEquals("CREATE USER al IDENTIFIED BY '*****'", r.render());
        r.node = delete("DELETE FROM t");
        // Rendering a node that is not CREATE USER gives an empty string.
        assertEquals("", r.render());
        // A password without quotes is rejected.
        assertThrows(RSBException.class, () -> new CreateUserNode(new TokenReader("CREATE USER bob IDENTIFIED BY secret"), null));
    }

    @Test
    void minimizeStepDropsRepeatsAndCollectsErrors() throws Exception {
        List<Exception> errors = new ArrayList<Exception>();
        ExceptionCollectingStep step = new ExceptionCollectingStep(null, errors);
        // a = 1 and A = 1 differ only in the case of the column, so apply keeps one of them,
        // leaving a and b.
        DeleteStatement d = delete("DELETE FROM t WHERE a = 1 AND b = 2 AND A = 1");
        assertTrue(step.accepts(d));
        step.apply(d);
        LogicalExpression and = (LogicalExpression) d.getCondition();
        assertEquals("a", ((ComparisonExpression) and.getLeft()).getLeftColumn());
        assertEquals("b", ((ComparisonExpression) and.getRight()).getLeftColumn());
        assertTrue(errors.isEmpty());

        // A statement without WHERE is not accepted by the step.
        assertFalse(step.accepts(delete("DELETE FROM t")));
        // A comparison whose right side is null makes apply fail; the error is collected in the
        // list instead of being thrown.
        d.setCondition(new ComparisonExpression(new ColumnReference(null, "a"), ComparisonOperator.EQUAL, null));
        step.apply(d);
        assertEquals(1, errors.size());

        // ConstantPredicate returns YES even when given a null input.
        assertSame(MatchResult.YES, new ConstantPredicate("x").evaluate(null));
    }

    @Test
    void dateDiffCountsParts() throws Exception {
        DateDiffFunction f = new DateDiffFunction();
        // dd counts days, giving 2 here. HH counts hours, and reversed dates give -48. m counts
        // months, so 15 January to 15 April gives 3.
        assertEquals(2L, f.evaluate(null, new Object[] { "dd", "2024-01-01", "2024-01-03" }));
        assertEquals(-48L, f.evaluate(null, new Object[] { "HH", "2024-01-03", "2024-01-01" }));
        assertEquals(3L, f.evaluate(null, new Object[] { "m", "2024-01-15", "2024-04-15" }));
        // With a null start date the result is null, even though the date part is also null.
        assertNull(f.evaluate(null, new Object[] { null, null, "2024-01-01" }));
        assertEquals("The first parameter of function [DATEDIFF] is invalid, please make sure the first parameter is quoted.",
                assertThrows(RSBException.class, () -> f.evaluate(null, new Object[] { null, "2024-01-01", "2024-01-02" })).getMessage());
        // The message for an unknown part ends with a comma. "mcs", a non-date value and a missing
        // third argument are also rejected.
        assertEquals("Invalid date part string [zz],",
                assertThrows(RSBException.class, () -> f.evaluate(null, new Object[] { "zz", "2024-01-01", "2024-01-02" })).getMessage());
        assertThrows(RSBException.class, () -> f.evaluate(null, new Object[] { "mcs", "2024-01-01", "2024-01-02" }));
        assertThrows(RSBException.class, () -> f.evaluate(null, new Object[] { "dd", "soon", "2024-01-02" }));
        assertThrows(RSBException.class, () -> f.evaluate(null, new Object[] { "dd", "2024-01-01" }));
    }

    @Test
    void relativeDateRanges() {
        // QueryContext takes the formatter used for the start and end texts.
        QueryContext ctx = new QueryContext(d -> d.format("yyyy-MM-dd HH:mm:ss"));
        LocalDate today = LocalDate.now();
        TomorrowDateValue tomorrow = new TomorrowDateValue(ctx);
        assertEquals("TOMORROW", tomorrow.getName());
        // TOMORROW runs from tomorrow at midnight to the following midnight.
        assertEquals(today.plusDays(1) + " 00:00:00", tomorrow.getStart().getText());
        assertEquals(today.plusDays(2) + " 00:00:00", tomorrow.getEnd().getText());
        Last90DaysPeriod last90 = new Last90DaysPeriod(ctx);
        // The 90-day range runs from midnight 90 days ago to midnight today.
        assertEquals(today.minusDays(90) + " 00:00:00", last90.getStart().getText());
        assertEquals(today + " 00:00:00", last90.getEnd().getText());
    }

    @Test
    void functionRewrites() throws Exception {
        ExpressionList<BaseValue> args = new ExpressionList<BaseValue>();
        args.add(new ColumnReference(null, "ts"));
        MicrosecondExtractTransform micro = new MicrosecondExtractTransform();
        FunctionCall call = new FunctionCall("microsecond", "m", args);
        assertTrue(micro.matches(call));
        // MICROSECOND(ts) becomes EXTRACT with the text MICROSECOND first and the same ts object
        // second; the label is kept.
        FunctionCall extract = (FunctionCall) micro.transform(call);
        assertEquals("EXTRACT", extract.getName());
        assertEquals("m", extract.getLabel());
        assertEquals("MICROSECOND", ((BaseValue) extract.getArguments().get(0)).getConfig().getText(null));
        assertSame(args.get(0), extract.getArguments().get(1));
        // The name matches regardless of case, and a call without a label stays without one.
        assertFalse(((FunctionCall) micro.transform(new FunctionCall("MICROSECOND", args))).hasLabel());

        ExpressionList<BaseValue> two = new ExpressionList<BaseValue>();
        two.add(new ColumnReference(null, "x"));
        two.add(new FieldSpec(ValueType.NUMBER, "2"));
        // Only a call with one argument matches.
        assertFalse(micro.matches(new FunctionCall("MICROSECOND", two)));
        // EXTRACT whose first argument is a column is rejected.
        assertThrows(RSBException.class, () -> new ExtractTransform().transform(new FunctionCall("EXTRACT", two)));

        TruncateRewriter trunc = new TruncateRewriter();
        FunctionCall t = new FunctionCall("Truncate", "t", two);
        // TRUNCATE matches regardless of case, but TRUNC itself does not.
        assertTrue(trunc.matches(t));
        assertFalse(trunc.matches(new FunctionCall("TRUNC", two)));
        FunctionCall renamed = (FunctionCall) trunc.transform(t);
        assertEquals("TRUNC", renamed.getName());
        assertEquals("t", renamed.getLabel());
        // The renamed call reuses the same argument list object and keeps the label.
        assertSame(two, renamed.getArguments());
        assertNull(((FunctionCall) trunc.transform(new FunctionCall("TRUNCATE", two))).getLabel());
    }
}
