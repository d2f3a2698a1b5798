package SolriDor;

import java.util.Hashtable;

/** The common root of the client components. */
public class ComponentBase
{
    protected final Hashtable<String, String> settings = new Hashtable<String, String>();

    /** "Name=value" sets an option, "Name" alone gives its value; the component's typed hook takes it. */
    public String config(String nameValue)
    {
        int eq = nameValue.indexOf('=');
        if (eq < 0)
            return config(new ConfigRequest(nameValue.trim(), null));
        return config(new ConfigRequest(nameValue.substring(0, eq).trim(), nameValue.substring(eq + 1)));
    }

    /** An option no component knows is kept by name (case ignored); a query of an unset one gives null. */
    protected String config(ConfigRequest req) throws DecodeException
    {
        if (req.isQuery())
            return settings.get(req.name.toLowerCase());
        settings.put(req.name.toLowerCase(), req.value);
        return "";
    }
}
