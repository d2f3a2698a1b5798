package SolriDor;

/** A function call in an expression, with its arguments and an optional label (AS alias). */
public class FunctionCall extends AbstractNamedElement {
    private final ExpressionList arguments;

    public FunctionCall(String name, String label, ExpressionList arguments) {
        super(name, label);
        this.arguments = arguments;
    }

    public FunctionCall(String name, ExpressionList arguments) {
        this(name, null, arguments);
    }

    public ExpressionList getArguments() {
        return arguments;
    }

    public boolean hasLabel() {
        return getLabel() != null;
    }

    @Override
    public boolean matches(String value) {
        return StringUtils.equalsIgnoreCase(getName(), value);
    }
}
