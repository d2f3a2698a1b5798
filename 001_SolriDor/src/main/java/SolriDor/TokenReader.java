/*
 * Tokenizes the whole SQL string in the constructor into a list of Token objects, each holding a
 * reference back to this reader. The tokens are then served through the cursor pos: peek, next and
 * current read around it, Token.consume moves it by calling next, and mark with rewind saves and
 * restores it for backtracking. An unclosed string, quoted name or block comment throws during
 * construction.
 */
package SolriDor;

import java.util.ArrayList;

import belvomex.RSBException;

/** Splits SQL text into tokens and reads them in order; mark and rewind step back. */
public class TokenReader {
    private final ArrayList<Token> tokens = new ArrayList<Token>();
    private int pos;

    public TokenReader(String sql) throws RSBException {
        int n = sql.length();
        // Each branch moves i past exactly one token; whitespace is skipped and produces no token.
        for (int i = 0; i < n;) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (sql.startsWith("--", i)) {
                // A -- comment ends at the newline, which is left for the whitespace branch; with
                // no newline it runs to the end of the text.
                i = sql.indexOf('\n', i);
                i = i < 0 ? n : i;
                add(TokenType.Comment, sql.substring(start + 2, i).trim());
            } else if (sql.startsWith("/*", i)) {
                i = end(sql, "*/", i + 2, "comment");
                add(TokenType.Comment, sql.substring(start + 2, i - 2).trim());
            } else if (c == '[' || c == '"' || c == '`') {
                // [name] closes at the first ], while "name" and `name` close at the next matching
                // mark.
                i = end(sql, c == '[' ? "]" : String.valueOf(c), i + 1, "name");
                add(TokenType.QuotedName, sql.substring(start + 1, i - 1));
            } else if (c == '\'') {
                StringBuilder text = new StringBuilder();
                for (i++;; i++) {
                    if (i >= n)
                        throw new RSBException("SQL", "The string starting at position " + start + " is not closed.");
                    // A doubled quote is an escaped quote: for 'it''s' the first quote of the pair
                    // is skipped and the second is appended, giving it's.
                    if (sql.charAt(i) == '\'' && !(i + 1 < n && sql.charAt(i + 1) == '\''))
                        break;
                    if (sql.charAt(i) == '\'')
                        i++;
                    text.append(sql.charAt(i));
                }
                // Steps past the closing quote.
                i++;
                add(TokenType.Text, text.toString());
            } else if (Character.isLetter(c) || c == '_' || c == '@') {
                // Words may contain letters, digits, _, @ and $, so @p1 and a$b are each read as
                // one Word.
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@$".indexOf(sql.charAt(i)) >= 0))
                    i++;
                add(TokenType.Word, sql.substring(start, i));
            } else if (Character.isDigit(c)) {
                // Takes digits and dots only: 1.5 is one Number, but a sign or an exponent is not
                // part of it.
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.'))
                    i++;
                add(TokenType.Number, sql.substring(start, i));
            } else {
                String two = sql.substring(i, Math.min(n, i + 2));
                // <=, >=, <> and != become two-character Symbols; every other character becomes a
                // one-character Symbol.
                i += two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") ? 2 : 1;
                add(TokenType.Symbol, sql.substring(start, i));
            }
        }
    }

    private static int end(String sql, String close, int from, String what) throws RSBException {
        int e = sql.indexOf(close, from);
        if (e < 0)
            throw new RSBException("SQL", "The " + what + " starting at position " + (from - 1) + " is not closed.");
        return e + close.length();
    }

    private void add(TokenType type, String value) {
        tokens.add(new Token(this, type, value));
    }

    public boolean isEnd() {
        return pos >= tokens.size();
    }

    /** The next token, without reading it; END after the last. */
    public Token peek() {
        return isEnd() ? Token.END : tokens.get(pos);
    }

    public Token next() {
        Token t = peek();
        // At the end, next keeps returning END and leaves pos unchanged.
        if (!isEnd())
            pos++;
        return t;
    }

    /** The token last read by next; END before the first. */
    public Token current() {
        return pos == 0 ? Token.END : tokens.get(pos - 1);
    }

    public int mark() {
        return pos;
    }

    public void rewind(int mark) {
        // A value taken from mark on this reader keeps pos within 0 and the token count.
        pos = mark;
    }

    public void expect(String text) throws RSBException {
        if (!peek().consume(text))
            throw error("Expected " + text + " but found " + describe(peek()) + ".");
    }

    static String describe(Token t) {
        return t == Token.END ? "the end of the statement" : "[" + t.value + "]";
    }

    public RSBException error(String message) {
        return new RSBException("SQL", message);
    }
}
