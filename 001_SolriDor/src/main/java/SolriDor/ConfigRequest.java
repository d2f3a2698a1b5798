package SolriDor;

/** One option request to a component: a query when value is null, else a set. */
public class ConfigRequest {
    private final String name;
    private final String value;

    public ConfigRequest(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public boolean hasName(String n) {
        return name.equalsIgnoreCase(n);
    }

    public boolean isQuery() {
        return value == null;
    }

    public boolean getBoolValue() {
        return "true".equalsIgnoreCase(value);
    }
}
