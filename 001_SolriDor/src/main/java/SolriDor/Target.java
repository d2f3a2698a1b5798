package SolriDor;

/** The alias a statement gives its table: DELETE FROM t AS x. */
public class Target implements Cloneable {
    private final String alias;

    public Target(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public Object clone() {
        return new Target(alias);
    }
}
