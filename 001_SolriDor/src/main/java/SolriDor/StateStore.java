package SolriDor;

import java.util.Hashtable;

/** The state an operation keeps between its exec calls of one query; the host disposes it when the query ends. */
public class StateStore {
    private final Hashtable<String, Object> values = new Hashtable<String, Object>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void dispose() throws Exception {
        for (Object value : values.values())
            if (value instanceof Disposable)
                ((Disposable) value).dispose();
        values.clear();
    }
}
