/*
 * Base for elements with a fixed name and label and a replaceable Metadata reference. Defaults
 * cover the rest: no namespace, parent or root, not a placeholder, and enabled. getFullName and
 * getSchema call the overridable getNamespace and getParent, so a subclass that returns a
 * namespace or parent changes both results without overriding them. Subclasses must implement
 * matches, and copyFrom carries over only the metadata reference.
 */
package SolriDor;

/**
 * Abstract base class for named elements.
 *
 * Provides common implementation for objects that have a name and label.
 */
public abstract class AbstractNamedElement extends BaseValue implements Nameable {

    private final String name;
    private final String label;
    /**
     * The only mutable field; it stays null until setMetadata or copyFrom assigns it.
     */
    private Metadata metadata;

    /**
     * Initializes the named element with name and label.
     */
    protected AbstractNamedElement(final String name, final String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Query getNamespace() {
        return null;
    }

    public String getNamespaceName() {
        final Query namespace = getNamespace();
        return namespace != null ? namespace.getName() : null;
    }

    /**
     * Joins the namespace's own full name and this element's name with a dot, and uses the label
     * when the name is null; for namespace full name "a.b" and name "c" the result is "a.b.c".
     */
    public String getFullName() {
        final StringBuffer fullName = new StringBuffer();
        final Query namespace = getNamespace();
        if (namespace != null) {
            fullName.append(namespace.getFullName());
        }
        // The dot goes in only when something precedes it, so with no namespace, or one whose full
        // name is empty, the result is just the name.
        if (fullName.length() > 0) {
            fullName.append(".");
        }
        if (getName() != null) {
            fullName.append(getName());
        } else if (getLabel() != null) {
            fullName.append(getLabel());
        }
        return fullName.toString();
    }

    public BaseValue getParent() {
        return null;
    }

    public boolean isPlaceholder() {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    public SchemaInfo getSchema() throws Exception {
        final BaseValue parent = getParent();
        // Without a parent the schema is SchemaInfo.empty(), never null.
        return parent != null ? parent.getSchema() : SchemaInfo.empty();
    }

    public BaseValue getRoot() {
        return null;
    }

    /**
     * True only when both values are non-null and differ; a null name or null label gives false.
     */
    public boolean hasDistinctLabel() {
        boolean result = false;
        if ((getName() != null) && (getLabel() != null)) {
            if (getName().equals(getLabel())) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public void accept(Visitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    protected void copyFrom(final BaseValue source) {
        // Casts the source, so it must be an AbstractNamedElement; name and label are final and
        // are not copied.
        this.metadata = ((AbstractNamedElement) source).metadata;
    }

    /**
     * Returns whether the given value matches this element.
     */
    public abstract boolean matches(final String value);
}
