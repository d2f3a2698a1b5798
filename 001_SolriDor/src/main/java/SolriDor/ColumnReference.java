package SolriDor;

/** A column named in an expression, optionally under a table: t.a. */
public class ColumnReference extends AbstractNamedElement {
    private final Query namespace;

    public ColumnReference(Query namespace, String name) {
        super(name, null);
        this.namespace = namespace;
    }

    @Override
    public Query getNamespace() {
        return namespace;
    }

    @Override
    public boolean matches(String value) {
        return StringUtils.equalsIgnoreCase(getName(), value);
    }
}
