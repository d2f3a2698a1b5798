package SolriDor;

/** How a dialect writes a parameter: a template such as "@{0}" or ":{0}" that takes the parameter name. */
public class Record {
    private final String template;

    public Record(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }
}
