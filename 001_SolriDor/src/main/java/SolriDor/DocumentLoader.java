/*
 * Puts document-style methods over BaseStatement's parse, step, store and unload operations, and
 * passes its events to an optional EventHandler. loadDocument parses a resource into a new
 * RecordList, makes that list the only held record set, then calls finishLoad. tryLoad parses into
 * a list it throws away, only to test whether the input decodes.
 */
package SolriDor;

class DocumentLoader extends BaseStatement {

    private EventHandler eventHandler;

    public DocumentLoader(Object source, Object ctx, EventHandler client) {
        super(source, ctx);
        eventHandler = client;
    }

    @Override
    protected void forwardEvent(Event e) {
        if (eventHandler != null) {
            eventHandler.handleEvent(e);
        }
    }

    public void clearSession(String session) {
        reset(session);
    }

    public void loadDocument(String resource) {

        try {
            RecordList rl = new RecordList();
            parse(resource, rl);
			// Clearing before the add leaves only the newest parsed list in the records.
			getRecords().clear();
            getRecords().add(rl);
        }
        finally {

        }
        // finishLoad runs only when parse returned without throwing.
        finishLoad(resource);
    }

    public boolean tryLoad(String aggregate) {
        RecordList rl = new RecordList();
        try {
            parse(aggregate, rl);
            return true;
        }
        catch (DecodeException e) {
            // Only DecodeException becomes false; any other exception still propagates.
            return false;
        }
    }

    public void drainLoad(String resource) {
        // Steps at least once, then repeats while the current record still counts more than zero
        // records.
        do {
            step(resource);
        } while (countRecords(currentRecord()) > 0);
    }

    public void removeEntry(String resource) {
        remove(resource);
    }

    public void reinitialize(String resource) {
        clearSession(resource);
    }

    public void rebaseEntry(String oldPath, String newPath) {
        Buffer b = new Buffer();
        b.set(oldPath);
        b.truncate(0, (b.indexOfChar('/') + 1));
        b.append(newPath);
        // The entry moves to the rebuilt key only when oldPath is already stored; otherwise
        // nothing changes.
        if (documents.containsKey(oldPath)) {
            store(b.getValue(), documents.remove(oldPath));
        }
    }

    public void unloadDocument(String resource) {
		unload(resource);
    }
}
