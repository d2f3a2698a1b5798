package SolriDor;

/** One token of SQL text. A comment keeps its text without the comment marks. */
public class Token {
    public static final Token END = new Token(null, TokenType.End, "");

    private final TokenReader reader;
    public final TokenType type;
    public final String value;
    public boolean flagged;

    Token(TokenReader reader, TokenType type, String value) {
        this.reader = reader;
        this.type = type;
        this.value = value;
    }

    /**
     * True when this is the keyword or symbol text (any case); the reader then moves past it.
     */
    public boolean consume(String text) {
        if (reader == null || (type != TokenType.Word && type != TokenType.Symbol) || !value.equalsIgnoreCase(text))
            return false;
        reader.next();
        return true;
    }
}
