package SolriDor;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.util.Hashtable;

/** The prepared statements of one session, by statement id. */
final class Registry {
    /** A prepared statement, the parameter types last bound and the long data sent for it. */
    static final class Entry {
        final PreparedStatement statement;
        final int params;
        int[] types;
        ByteArrayOutputStream[] longData;

        Entry(PreparedStatement statement, int params) {
            this.statement = statement;
            this.params = params;
            types = new int[params];
            longData = new ByteArrayOutputStream[params];
        }
    }

    private final Hashtable statements = new Hashtable();
    private int nextId;

    synchronized int add(Entry entry) {
        statements.put(++nextId, entry);
        return nextId;
    }

    Entry get(int id) {
        return (Entry) statements.get(id);
    }

    Entry remove(int id) {
        return (Entry) statements.remove(id);
    }
}
