package SolriDor;

/** A request packet that cannot be read as a command. */
class QueryParseException extends Exception {
    public QueryParseException(String message) {
        super(message);
    }
}
