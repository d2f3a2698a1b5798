package SolriDor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of a statement that loads documents. A document is "name=value" lines, one record each; a
 * resource names a stored document, or else is the document text itself. Each record read is
 * passed to forwardEvent.
 */
class BaseStatement {

    private final ArrayList<RecordList> records = new ArrayList<RecordList>();
    final Hashtable<String, String> documents = new Hashtable<String, String>();
    private RecordList current = new RecordList();

    BaseStatement(Object source, Object ctx) {
    }

    protected void forwardEvent(Event e) {
    }

    ArrayList<RecordList> getRecords() {
        return records;
    }

    void parse(String resource, RecordList into) {
        String text = documents.containsKey(resource) ? documents.get(resource) : resource;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.indexOf('=') <= 0) throw new DecodeException(1, "Not a name=value record: " + line);
            into.add(line);
            forwardEvent(new Event(resource, line));
        }
    }

    void finishLoad(String resource) {
        forwardEvent(new Event(resource, null));
    }

    void reset(String session) {
        records.clear();
        current = new RecordList();
    }

    /** Loads the next record of the resource; the rest waits in currentRecord(). */
    void step(String resource) {
        if (current.isEmpty()) parse(resource, current);
        if (!current.isEmpty()) {
            RecordList one = new RecordList();
            one.add(current.remove(0));
            records.add(one);
        }
    }

    RecordList currentRecord() {
        return current;
    }

    int countRecords(RecordList list) {
        return list.size();
    }

    void store(String path, String text) {
        documents.put(path, text);
    }

    void remove(String path) {
        documents.remove(path);
    }

    void unload(String resource) {
        records.clear();
    }
}
