package SolriDor;

/** The names one tag is known by, e.g. print, rsb:print, api:print. */
public class TagInfo {
    private final String[] names;

    public TagInfo(String... names) {
        this.names = names;
    }

    /** The name as the template wrote it when it is one of these names, else the first. */
    public String resolveName(TagModel model) {
        for (String n : names)
            if (n.equalsIgnoreCase(model.name))
                return model.name;
        return names[0];
    }
}
