package SolriDor;

/** One item of a select list: a value node and its optional label; "*" has a null value. */
public class SelectColumn {
    private final BaseValue value;
    private final String label;

    public SelectColumn(BaseValue value, String label) {
        this.value = value;
        this.label = label;
    }

    public BaseValue getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /** The label, else the column or function name, else null. */
    public String getName() {
        if (label != null)
            return label;
        return value instanceof AbstractNamedElement ? ((AbstractNamedElement) value).getName() : null;
    }
}
