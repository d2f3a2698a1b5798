package SolriDor;

import java.util.Hashtable;

/** The common root of the client components. */
public class ComponentBase
{
    protected final Hashtable<String, String> settings = new Hashtable<String, String>();
    protected RestOperation handler;

    /**
     * "Name=value" sets an option (and gives the value), "Name" alone gives its value; names ignore
     * case. The component's typed hook config(ConfigRequest) takes it first.
     */
    public String config(String nameValue)
    {
        int eq = nameValue.indexOf('=');
        if (eq < 0)
            return config(new ConfigRequest(nameValue.trim(), null));
        config(new ConfigRequest(nameValue.substring(0, eq).trim(), nameValue.substring(eq + 1)));
        return nameValue.substring(eq + 1);
    }

    /** An option no component knows is kept by name; a query of an unset one gives null. */
    protected String config(ConfigRequest req) throws DecodeException
    {
        if (req.isQuery())
            return settings.get(req.name.toLowerCase());
        settings.put(req.name.toLowerCase(), req.value);
        return "";
    }

    /** The callback that gets each row the component reads. */
    public void setHandler(RestOperation handler)
    {
        this.handler = handler;
    }
}
