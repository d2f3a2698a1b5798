/*
 * Keeps a CREATE TABLE statement as three text pieces and rebuilds its SQL in toString.
 * DataConnection.createTableFrom builds one and runs that text.
 */
package SolriDor;

/** CREATE [modifier] TABLE name rest, e.g. CREATE TEMPORARY TABLE t AS SELECT ... */
public class CreateStatement extends Context {
    private String modifier;
    private final String table;
    private final String rest;

    public CreateStatement(String modifier, String table, String rest) {
        super(null);
        this.modifier = modifier;
        this.table = table;
        this.rest = rest;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String toString() {
        // A null or empty modifier adds no extra space: ("TEMPORARY", "t", "AS SELECT * FROM s")
        // gives CREATE TEMPORARY TABLE t AS SELECT * FROM s.
        return "CREATE " + (StringUtils.isNullOrEmpty(modifier) ? "" : modifier + " ") + "TABLE " + table + " " + rest;
    }
}
