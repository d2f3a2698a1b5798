package SolriDor;

import java.util.Vector;

/** One tag as the template compiler read it: its name, body text, attributes and place. */
public class TagModel {
    public String name;
    public String body = "";
    public Vector<TagAttribute> attributes = new Vector<TagAttribute>();
    public String location;

    public TagModel(String name, String body, String location) {
        this.name = name;
        this.body = body;
        this.location = location;
    }
}
