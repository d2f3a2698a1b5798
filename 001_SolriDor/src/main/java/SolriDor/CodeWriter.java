package SolriDor;

/** Writes the Java source that compiled template tags generate; the render context is "context". */
public class CodeWriter {
    private final StringBuilder code = new StringBuilder();
    private int variables = 0;

    /** A tag that generates no code of its own is noted by name. */
    public void visit(String tagName) {
        comment(tagName).newLine();
    }

    /** A line comment; each line of the text stays inside it. */
    public CodeWriter comment(String text) {
        code.append("// ").append(text.replace("\r", "").replace("\n", "\n// "));
        return this;
    }

    public CodeWriter newLine() {
        code.append('\n');
        return this;
    }

    public CodeWriter append(String s) {
        code.append(s);
        return this;
    }

    /** The values as a comma-separated argument list of the call to cls. */
    public CodeWriter appendArguments(String cls, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                code.append(", ");
            Object a = args[i];
            if (a instanceof CodeVariable)
                code.append(((CodeVariable) a).name);
            else if (a instanceof String)
                appendStringLiteral((String) a);
            else
                code.append(String.valueOf(a));
        }
        return this;
    }

    public CodeWriter appendContextArgument() {
        code.append("context");
        return this;
    }

    public CodeWriter appendStringLiteral(String s) {
        code.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                code.append('\\').append(c);
            else if (c == '\n')
                code.append("\\n");
            else if (c == '\r')
                code.append("\\r");
            else if (c < 32 || c > 126)
                code.append(String.format("\\u%04x", (int) c));
            else
                code.append(c);
        }
        code.append('"');
        return this;
    }

    public CodeWriter endStatement() {
        code.append(";\n");
        return this;
    }

    /** A fresh name for a variable, from the prefix and a counter. */
    public String newVariableName(String prefix) {
        return prefix + (variables++);
    }

    @Override
    public String toString() {
        return code.toString();
    }
}
