package SolriDor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * The batch state of a connection's inserts into files. Verb BEGIN starts it (batch 1, the current
 * time as its timestamp); INTERNAL_COMMIT closes the current batch file so the next insert starts the
 * next batch.
 */
public class FileBatchOperation implements RSBOperation {
    private static final Map<Connection, CurrentFile> FILES = new WeakHashMap<Connection, CurrentFile>();

    /** The file an insert writes to, and what a rollback would need of it. */
    public static class CurrentFile {
        public boolean started;
        public long initialSize = -1;
        public String initialPath;
        public String initialMode;
        public String currentPath;
        public final CsvFileWriter writer = new CsvFileWriter(this);
        public final Timestamp timestamp = new Timestamp();
        public int batchNumber = 1;
    }

    /** The time a batch run began. */
    public static class Timestamp {
        private final Date time = new Date();

        /** A java.text.SimpleDateFormat pattern, e.g. "yyyyMMddHHmmssSSS". */
        public String format(String pattern) {
            return new SimpleDateFormat(pattern).format(time);
        }
    }

    public static CurrentFile forConnection(Connection connection) {
        synchronized (FILES) {
            return FILES.get(connection);
        }
    }

    public void exec(RSBContext context) throws RSBException {
        String verb = context.getInput("Verb");
        Connection connection = (Connection) context.getObject("connection");
        synchronized (FILES) {
            if ("BEGIN".equalsIgnoreCase(verb)) {
                FILES.put(connection, new CurrentFile());
            } else if ("INTERNAL_COMMIT".equalsIgnoreCase(verb)) {
                CurrentFile file = FILES.get(connection);
                if (file != null) {
                    file.batchNumber++;
                    file.started = false;
                    file.initialSize = -1;
                    file.currentPath = null;
                }
            }
        }
    }

    public String info() {
        return null;
    }
}
