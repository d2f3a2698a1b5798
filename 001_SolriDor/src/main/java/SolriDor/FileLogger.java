package SolriDor;

import java.io.FileWriter;
import java.io.IOException;

/** Appends log lines to a file. */
class FileLogger {
    private final String path;

    private FileLogger(String path) {
        this.path = path;
    }

    static FileLogger forFile(String path) {
        return new FileLogger(path);
    }

    /** One line: the code, then the message. A failed write is dropped. */
    void log(int code, String message) {
        try (FileWriter out = new FileWriter(path, true)) {
            out.write(code + " " + message + System.lineSeparator());
        } catch (IOException e) {
            // logging never fails the caller
        }
    }
}
