package SolriDor;

/** One name=value pair of a URL query. */
public class QueryParameter {
    final String name;
    final String value;

    public QueryParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
