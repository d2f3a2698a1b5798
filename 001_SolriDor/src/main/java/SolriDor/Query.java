package SolriDor;

/** A table name. */
public class Query {
    private final String name;

    public Query(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
