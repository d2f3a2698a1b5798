/*
 * The kinds of Token; End belongs to Token.END, which comes after the last token.
 */
package SolriDor;

public enum TokenType {
    Word, QuotedName, Text, Number, Symbol, Comment, End
}
