package SolriDor;

import java.io.PrintStream;

/** The log of transfers and backup steps: lines up to its level (1 errors, 2 warnings, 5 details) go to out. */
public class TransferLogger {
    private final int level;
    private final PrintStream out;

    public TransferLogger(int level, PrintStream out) {
        this.level = level;
        this.out = out;
    }

    /** prefix + template with {n} replaced by args[n]; the last two name the log's category and subcategory. */
    public void logFormat(int level, String prefix, String template, String[] args, String category, String subcategory) {
        if (level <= this.level)
            out.println(StringUtils.format(prefix + template, (Object[]) args));
    }

    public void log(int level, String prefix, String message, String category, String subcategory) {
        if (level <= this.level)
            out.println(prefix + message);
    }
}
