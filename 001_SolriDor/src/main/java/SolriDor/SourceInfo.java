package SolriDor;

/** Where the rows of a transfer come from: the source table, as named in log lines. */
public class SourceInfo {
    public final String name;

    public SourceInfo(String name) {
        this.name = name;
    }
}
