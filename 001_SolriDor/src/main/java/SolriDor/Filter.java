package SolriDor;

/** A condition node of a WHERE clause. */
public abstract class Filter extends BaseValue {

    @Override
    public void accept(Visitor visitor) throws Exception {
        visitor.visit(this);
    }

    public boolean hasAggregate() {
        return false;
    }

    public boolean isConstant() {
        return false;
    }

    /** Checks that the condition is complete; throws when it is not. */
    public void validate() throws Exception {
    }
}
