package SolriDor;

/** A qualified table name: catalog, schema and table, the first two optional. */
public class Query {
    private final String catalog;
    private final String schema;
    private final String name;

    public Query(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public Query(String name) {
        this(null, null, name);
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /** The parts that are set, joined by dots: "db.dbo.t". */
    public String getFullName() {
        return quote('\0', '\0');
    }

    /** The full name with each part between open and close: quote('[', ']') gives "[db].[dbo].[t]". */
    public String quote(char open, char close) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { catalog, schema, name }) {
            if (part == null)
                continue;
            if (sb.length() > 0)
                sb.append('.');
            if (open != '\0')
                sb.append(open);
            sb.append(part);
            if (close != '\0')
                sb.append(close);
        }
        return sb.toString();
    }
}
