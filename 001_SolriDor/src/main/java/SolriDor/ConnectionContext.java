package SolriDor;

/** What the rows of a load need from their connection: how its values are turned into text. */
public class ConnectionContext {
    public final ValueConverter converter = new ValueConverter();
}
