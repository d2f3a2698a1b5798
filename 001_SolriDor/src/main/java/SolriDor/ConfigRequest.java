/*
 * Holds one option name and an optional value; the typed getters parse the value.
 */
package SolriDor;

/** One option request to a component: a query when value is null, else a set. */
public class ConfigRequest {
    final String name;
    final String value;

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

    public String getValue() {
        return value;
    }

    public int getIntValue() {
        try {
            // The value is trimmed first, so " 42 " gives 42; a null value throws
            // NullPointerException here.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new DecodeException(1203, "Invalid value for " + name + ": " + value);
        }
    }

    public boolean getBoolValue() {
        // Only "true" in any case counts; "1", "yes" or null give false.
        return "true".equalsIgnoreCase(value);
    }
}
