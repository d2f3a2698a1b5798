package SolriDor;

/** A column of a table or result. */
public class Column {
    private final String name;
    private final int type;
    private final boolean primaryKey;

    public Column(String name) {
        this(name, java.sql.Types.VARCHAR);
    }

    /** type: the java.sql.Types code of its values. */
    public Column(String name, int type) {
        this(name, type, false);
    }

    public Column(String name, int type, boolean primaryKey) {
        this.name = name;
        this.type = type;
        this.primaryKey = primaryKey;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
