package SolriDor;

/** What kind of statement an SQL text is, when known. */
public enum StatementKind {
    UNKNOWN
}
