package SolriDor;

import java.util.Hashtable;

/** The common root of the client components. */
public class ComponentBase
{
    protected final Hashtable<String, String> settings = new Hashtable<String, String>();
    protected RestOperation handler;

    /** "Name=value" sets an option, "Name" alone gives its value (null when unset); names ignore case. */
    public String config(String nameValue)
    {
        int eq = nameValue.indexOf('=');
        if (eq < 0)
            return settings.get(nameValue.trim().toLowerCase());
        settings.put(nameValue.substring(0, eq).trim().toLowerCase(), nameValue.substring(eq + 1));
        return nameValue.substring(eq + 1);
    }

    /** The callback that gets each row the component reads. */
    public void setHandler(RestOperation handler)
    {
        this.handler = handler;
    }
}
