package SolriDor;

/** Base of every SQL expression node: literals, columns, function calls and filters. */
public abstract class BaseValue implements Cloneable {

    /** A plain value node has nothing below it to visit. */
    public void accept(Visitor visitor) throws Exception {
    }

    public SchemaInfo getSchema() throws Exception {
        return SchemaInfo.empty();
    }

    /** The literal value of the node; a node that is not a literal has an empty one. */
    public SchemaInfo getConfig() {
        return SchemaInfo.empty();
    }

    public boolean hasConfig() {
        return false;
    }

    protected void copyFrom(BaseValue source) {
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
