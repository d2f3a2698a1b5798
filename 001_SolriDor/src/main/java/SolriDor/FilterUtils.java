/*
 * Helpers for the filter and query code. Token-reader routines step past comment tokens but keep
 * "!" directive comments. likeMatch matches SQL LIKE patterns, and a set of evaluators test
 * strings or RSBItem attributes against a tree of comparison and And/Or expressions. filterItems
 * and filterStrings append each match to a caller-supplied Vector, handing each test to
 * matchesFilter or matchesItemExpr, which recurse through logical nodes and read the literal side
 * of each comparison with valueOf. splitLastDot and parseTableName break dotted table names into
 * their parts.
 */
package SolriDor;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.RSBException;
import belvomex.RSBItem;

class FilterUtils {

  /**
   * Directives are returned before the flagged check, so they survive even when flagged. Plain
   * comments, and any token for which the reader's current() is flagged, are skipped. Token.END
   * comes back once the reader is exhausted.
   */
  public static Token nextNonComment(TokenReader r) throws Exception {
    while (!r.isEnd()) {
      Token t = r.next();
      if (isDirective(t))
        return t;

      if (t.type == TokenType.Comment || r.current().flagged)
        continue;

      return t;
    }

    return Token.END;
  }

  /**
   * Each nextNonComment call consumes at least one token while the reader is not at the end, so
   * this loop drains the reader. A reader already on Token.END is left alone.
   */
  public static void skipAll(TokenReader r) throws Exception {
    if (r.current() == Token.END)
      return;

    while (!r.isEnd())
      nextNonComment(r);
  }

  public static String nextText(TokenReader r) throws Exception {
    Token t = nextNonComment(r);
    return t == null ? "" : t.value;
  }

  /**
   * Unlike nextNonComment, this also consumes directive comments, since it tests only the token
   * type. It peeks first, so the first non-comment token stays unread.
   */
  public static void skipComments(TokenReader r) throws Exception {
    while (!r.isEnd() && r.peek().type == TokenType.Comment)
      r.next();
  }

  /**
   * Comments, directives included, are skipped, and the next token's value is returned whatever
   * its type. Null means the reader ran out.
   */
  public static String nextValue(TokenReader r, boolean numberAllowed) throws Exception {
    while (!r.isEnd()) {
      Token t = r.next();
      if (t.type == TokenType.Comment)
        continue;

      return t.value;
    }

    return null;
  }

  /**
   * Builds an anchored, case-insensitive regex: % becomes .*, _ becomes ., and a backslash makes
   * the next character literal. For example "a_c%" becomes ^a.c.*$ and matches "ABCdef", while
   * "50\%" becomes ^50%$. A trailing lone backslash is dropped. A pattern that fails to compile,
   * or a null value, gives false through the catch.
   */
  public static boolean likeMatch(String like, String value) {
    StringBuilder pattern = new StringBuilder();
    pattern.append("^");

    char escape = '\\';

    char[] metaCharacters = new char[] { '-', '$', '^', '[', ']', '(', ')', '?', '.', '*', '+', '{', '}', '|', '\\' };

    boolean isEscape = false;
    boolean isPreviousEscape;

    for (int i = 0; i < like.length(); i++) {
      char c = like.charAt(i);

      // An escaped backslash clears isEscape, so it cannot also escape the character after it.
      isPreviousEscape = isEscape;

      if (!isEscape && c == escape)
        isEscape = true;
      else
        isEscape = false;

      if (isEscape)
        continue;

      if (!isPreviousEscape && c == '%')
        pattern.append(".*");
      else if (!isPreviousEscape && c == '_')
        pattern.append(".");
      else {
        // Regex metacharacters are backslash-escaped, so a dot in the pattern only matches a dot.
        if (new String(metaCharacters).indexOf(c) > -1)
          pattern.append('\\');

        pattern.append(c);
      }
    }

    pattern.append("$");

    try {
      java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern.toString(),
          Pattern.CASE_INSENSITIVE);
      Matcher m = p.matcher(value);
      return m.matches();
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Matching items are appended in input order, and a null filter copies every item. attr is the
   * text of a comparison's left operand. When it is null, the item's default attribute is tested
   * through matches2; otherwise matchesItemExpr picks the attribute from the column reference.
   */
  public static void filterItems(RSBItem[] items, String attribute, Filter f, Vector results)
      throws RSBException {
    if (items == null)
      return;

    String attr = null;
    if (f instanceof ComparisonExpression)
      attr = ((ComparisonExpression) f).getLeft().getConfig().getText(null);

    for (int i = 0; i < items.length; i++) {
      if (f == null) {
        results.add(items[i]);
        continue;
      }

      RSBItem item = items[i];

      boolean matched;
      if ((f instanceof ComparisonExpression) && attr == null) {
        matched = matches2(f, item.getAttr(attribute));
      } else {
        matched = matchesItem(f, item, attribute);
      }

      if (matched) {
        results.add(item);
      }
    }
  }

  /**
   * A null filter reaches matchesFilter's final return true, so every string is kept.
   */
  public static void filterStrings(String[] items, Filter f, Vector results) throws RSBException {
    if (items == null)
      return;

    for (int i = 0; i < items.length; i++) {
      String item = items[i];

      if (matches2(f, item)) {
        results.add(item);
      }
    }
  }

  /**
   * EQUAL compares case-insensitively and LIKE uses likeMatch; any other comparison operator,
   * NOT_EQUAL included, gives false here. And/Or short-circuit left to right, other logical
   * operators give false, and any other node, null included, matches.
   */
  public static boolean matchesFilter(BaseValue node, String value, Context context) {
    if (node instanceof ComparisonExpression) {
      ComparisonExpression expr = (ComparisonExpression) node;

      String cmpValue = valueOf(expr, context);

      // cmpValue is never null, so a missing value gives false rather than throwing.
      if (expr.getOperator() == ComparisonOperator.EQUAL) {
        return cmpValue.equalsIgnoreCase(value);
      } else if (expr.getOperator() == ComparisonOperator.LIKE) {
        return likeMatch(cmpValue, value);
      }

      return false;
    }

    if (node instanceof LogicalExpression) {
      LogicalExpression expr = (LogicalExpression) node;

      if (expr.getOperator() == LogicalOperator.And) {
        return matchesFilter(expr.getLeft(), value, context)
            && matchesFilter(expr.getRight(), value, context);
      } else if (expr.getOperator() == LogicalOperator.Or) {
        return matchesFilter(expr.getLeft(), value, context)
            || matchesFilter(expr.getRight(), value, context);
      }

      return false;
    }

    return true;
  }

  public static boolean matches2(Filter f, String value) {
    return matchesFilter(f, value, null);
  }

  public static boolean matchesItem(Filter f, RSBItem item, String attribute) {
    return matchesItemExpr(f, item, attribute, null);
  }

  /**
   * Evaluates like matchesFilter, but reads the compared value from the item instead of taking it
   * as an argument.
   */
  public static boolean matchesItemExpr(BaseValue node, RSBItem item, String attribute,
      Context context) {
    if (node instanceof ComparisonExpression) {
      ComparisonExpression expr = (ComparisonExpression) node;

      // The value comes from whichever side is a column reference. If that is empty, the default
      // attribute is used. An error while reading the value means no match, and a missing
      // attribute equals nothing.
      String value = "";
      try {
        if (expr.getLeft() instanceof ColumnReference) {
          value = item.getAttr(expr.getLeftColumn());
        } else if (expr.getRight() instanceof ColumnReference) {
          value = item.getAttr(expr.getRightColumn());
        }

        if (StringUtils.isNullOrEmpty(value))
          value = item.getAttr(attribute);
      } catch (Exception ex) {
        return false;
      }

      String cmpValue = valueOf(expr, context);

      if (expr.getOperator() == ComparisonOperator.EQUAL) {
        return cmpValue.equalsIgnoreCase(value);
      } else if (expr.getOperator() == ComparisonOperator.NOT_EQUAL) {
        return !cmpValue.equalsIgnoreCase(value);
      } else if (expr.getOperator() == ComparisonOperator.LIKE) {
        return likeMatch(cmpValue, value);
      }

      return false;
    }

    if (node instanceof LogicalExpression) {
      LogicalExpression expr = (LogicalExpression) node;

      if (expr.getOperator() == LogicalOperator.And) {
        return matchesItemExpr(expr.getLeft(), item, attribute, context)
            && matchesItemExpr(expr.getRight(), item, attribute, context);
      } else if (expr.getOperator() == LogicalOperator.Or) {
        return matchesItemExpr(expr.getLeft(), item, attribute, context)
            || matchesItemExpr(expr.getRight(), item, attribute, context);
      }

      return false;
    }

    return true;
  }

  /**
   * Searches depth-first, left subtree before right, for the first comparison whose left operand's
   * name equals name, ignoring case. It returns that comparison's literal side through valueOf, or
   * null if there is none. Every comparison visited must have an AbstractNamedElement on its left,
   * or the cast fails.
   */
  public static String findValue(BaseValue f, String name, Context context) {
    if (f == null || name == null)
      return null;

    if (f instanceof ComparisonExpression) {
      ComparisonExpression expr = (ComparisonExpression) f;
      if (name.equalsIgnoreCase(((AbstractNamedElement) expr.getLeft()).getName()))
        return valueOf(expr, context);
    } else if (f instanceof LogicalExpression) {
      LogicalExpression expr = (LogicalExpression) f;

      String resultStr = findValue(expr.getLeft(), name, context);
      if (resultStr != null)
        return resultStr;

      resultStr = findValue(expr.getRight(), name, context);
      if (resultStr != null)
        return resultStr;
    }

    return null;
  }

  /**
   * The operand opposite the column: the right one, or the left one when only the right is a
   * column (5 = col). Returns "" when there is no such operand or it cannot be read as a string.
   */
  public static String valueOf(ComparisonExpression expr, Object context) {
    String value = "";

    try {
      BaseValue side = expr == null ? null : expr.getRight();
      // When both sides are columns, the right one is still used.
      if (side instanceof ColumnReference && !(expr.getLeft() instanceof ColumnReference))
        side = expr.getLeft();
      if (side != null) {
        value = side.getConfig().getText("");
      }
    } catch (Exception ex) {
    }

    return value;
  }

  /**
   * Splits at the last dot only, so "db.schema.tbl" gives {"db.schema", "tbl"}. A name without a
   * dot gives a one-element array, so callers must check the length.
   */
  public static String[] splitLastDot(String column) {
    int idx = column.lastIndexOf(".");
    if (idx > -1) {
      String catalog = column.substring(0, idx);
      String table = column.substring(idx + 1, column.length());
      return new String[] { catalog, table };
    } else {
      return new String[] { column };
    }
  }

  /**
   * Returns {database, table}; for example "sales.dbo.orders" gives {"sales", "dbo.orders"}. With
   * two parts, the first part is the database only if it is in databases or is INFORMATION_SCHEMA.
   * Otherwise defaultDatabase is used and the whole "dbo.orders" stays the table name. Any other
   * part count keeps the name whole with a null database, and a null or empty name gives two
   * nulls.
   */
  public static String[] parseTableName(String tableName, String[] databases, String defaultDatabase) {
    String resultDatabase = null;
    String resultTableName = null;

    if (tableName == null || tableName.length() <= 0)
      return new String[2];

    String[] parts = StringUtils.split(tableName, ".");
    if (parts.length == 3) {
      resultDatabase = parts[0];
      resultTableName = parts[1] + "." + parts[2];
    } else if (parts.length == 2) {
      if (containsIgnoreCase(databases, parts[0]) || "INFORMATION_SCHEMA".equalsIgnoreCase(parts[0])) {
        resultDatabase = parts[0];
        resultTableName = parts[1];
      } else {
        resultDatabase = defaultDatabase;
        resultTableName = parts[0] + "." + parts[1];
      }
    } else {
      resultTableName = tableName;
    }

    String[] result = new String[2];
    result[0] = resultDatabase;
    result[1] = resultTableName;

    return result;
  }

  private static boolean containsIgnoreCase(String[] array, String v) {
    for (int i = 0; array != null && i < array.length; i++) {
      String e = array[i];
      if (e != null && e.equalsIgnoreCase(v))
        return true;
    }
    return false;
  }

  /**
   * Directives are the comment tokens whose text begins with "!".
   */
  public static boolean isDirective(Token t) {
    return t.type == TokenType.Comment && t.value.startsWith("!");
  }
}
