/*
 * Holds one attribute of a tag as a name and value pair, both fixed when it is built and only read
 * afterwards.
 */
package SolriDor;

/** One attribute of a template tag. */
public class TagAttribute {
    private final String name;
    private final String value;

    public TagAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
