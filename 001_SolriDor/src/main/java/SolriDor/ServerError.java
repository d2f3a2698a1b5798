/*
 * An immutable error reply; two shared constants cover a generic failure and a refused login.
 */
package SolriDor;

/** An error the server sends: code, SQLSTATE and message. */
final class ServerError {
    public static final ServerError GENERAL_ERROR = new ServerError(1105, "HY000", "Unknown error");
    public static final ServerError ACCESS_DENIED = new ServerError(1045, "28000", "Access denied");

    final int code;
    final String sqlState;
    private final String message;

    public ServerError(int code, String sqlState, String message) {
        this.code = code;
        this.sqlState = sqlState;
        this.message = message;
    }

    /**
     * Returns a copy, so a message can be set without changing the shared constants.
     */
    public ServerError withMessage(String message) {
        return new ServerError(code, sqlState, message);
    }

    public String getMessage() {
        return message;
    }
}
