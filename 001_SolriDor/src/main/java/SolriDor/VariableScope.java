package SolriDor;

import java.util.Hashtable;

/** Server variables of one scope; a name missing here is looked up in the parent scope. */
class VariableScope {
    /** The largest packet the server reads (max_allowed_packet). */
    public static String MAX_ALLOWED_PACKET = "max_allowed_packet";

    public final Hashtable values = new Hashtable();
    private final ScopeListener listener;
    private VariableScope parent;

    public VariableScope(ScopeListener listener) {
        this.listener = listener;
    }

    public void setParent(VariableScope parent) {
        this.parent = parent;
    }

    public long getLong(String name, long def) {
        Object v = values.get(name);
        if (v == null) {
            return parent != null ? parent.getLong(name, def) : def;
        }
        try {
            return Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            listener.onMessage(name, "not a number: " + v);
            return def;
        }
    }
}
