package SolriDor;

/** A column of a table or result. */
public class Column {
    private final String name;
    private final int type;

    public Column(String name) {
        this(name, java.sql.Types.VARCHAR);
    }

    /** type: the java.sql.Types code of its values. */
    public Column(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
