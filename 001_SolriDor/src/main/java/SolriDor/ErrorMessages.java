/*
 * Maps numeric error codes to fixed English messages and builds plain Exceptions that carry them.
 * newException and newExceptionWithDetail both take their text from getMessage(int). The Throwable
 * overload gives a non-empty message for any exception. Named codes about connections sit in the
 * 200s, reader codes in the 300s, and statement or table rules from 401 to 409.
 */
package SolriDor;

class ErrorMessages {

    /**
     * ERR_GENERIC and every ERR_CODE_ constant have no case in getMessage, so their message is
     * empty.
     */
    static final int ERR_GENERIC = 100;
    static final int ERR_TIMEOUT = 101;
    static final int ERR_CONNECTION_OPEN = 200;
    static final int ERR_CONNECTION_CLOSED = 201;
    static final int ERR_CODE_202 = 202;
    static final int ERR_CODE_203 = 203;
    static final int ERR_CODE_210 = 210;
    static final int ERR_CODE_220 = 220;
    static final int ERR_NO_CONNECTION = 240;
    static final int ERR_READER_CLOSED = 300;
    static final int ERR_READ_REQUIRED = 301;
    static final int ERR_PAST_LAST_RECORD = 302;
    static final int ERR_CODE_311 = 311;
    static final int ERR_CODE_312 = 312;
    static final int ERR_CODE_313 = 313;
    static final int ERR_CODE_314 = 314;
    static final int ERR_CODE_400 = 400;
    static final int ERR_UNRESOLVED_FUNCTION = 401;
    static final int ERR_JOIN_UNSUPPORTED = 402;
    static final int ERR_ORDER_BY_REQUIRED = 403;
    static final int ERR_RENAME_UNSUPPORTED = 404;
    static final int ERR_PRIMARY_KEY_REQUIRED = 405;
    static final int ERR_AUTO_INCREMENT_PRIMARY_KEY = 406;
    static final int ERR_ONE_AUTO_INCREMENT = 407;
    static final int ERR_AUTO_INCREMENT_INTEGER = 408;
    static final int ERR_ONE_PRIMARY_KEY = 409;
    static final int ERR_OFFLINE = 450;
    static final int ERR_CODE_500 = 500;

    ErrorMessages()
    {
    }

    static Exception newException(int errCode)
    {
        // For a code without a case, the exception's message is the empty string.
        return new Exception(getMessage(errCode));
    }

    static Exception newExceptionWithDetail(int errCode, String detail)
    {
        // The detail follows a colon with no space. Code 201 with detail x gives "Cannot execute a
        // command on a closed connection.:x", and a code without text gives ":x".
        return new Exception((new StringBuilder()).append(getMessage(errCode)).append(":").append(detail).toString());
    }

    // Returns an empty string for codes without a message.
    static String getMessage(int errCode)
    {
        // Codes are matched exactly, and the order of the cases has no effect.
        switch(errCode)
        {
            case ERR_CONNECTION_OPEN:
                return "The connection is already open.";

            case ERR_CONNECTION_CLOSED:
                return "Cannot execute a command on a closed connection.";

            case ERR_UNRESOLVED_FUNCTION:
                return "Unable to resolve the function name.";

            case ERR_READ_REQUIRED:
                return "Cannot access values on result set without calling Read() at least once.";

            case ERR_NO_CONNECTION:
                return "You must specify a connection object before executing the command.";

            case ERR_OFFLINE:
                return "The specified command cannot be executed when offline.";

            case ERR_ORDER_BY_REQUIRED:
                return "SQL Server requires OrderBy clause to be set when Limit is used.";

            case ERR_READER_CLOSED:
                return "Cannot read a closed data reader.";

            case ERR_PAST_LAST_RECORD:
                return "Cannot read past the last record in the result set.";

            case ERR_RENAME_UNSUPPORTED:
                return "The cache database selected does not support for renaming a table.";

            case ERR_PRIMARY_KEY_REQUIRED:
                return "The primary key must be specified to make changes.";

            case ERR_AUTO_INCREMENT_PRIMARY_KEY:
                return "The auto-increment field must be a primary key.";

            case ERR_ONE_AUTO_INCREMENT:
                return "The table can only have one auto-increment field.";

            case ERR_AUTO_INCREMENT_INTEGER:
                return "The auto-increment field must be an integer.";

            case ERR_ONE_PRIMARY_KEY:
                return "The table can only have one primary key when there is a auto-increment field.";

            case ERR_JOIN_UNSUPPORTED:
                return "Cannot execute the command. SQL join is not supported.";

            case ERR_TIMEOUT:
                return "The command could not be executed within the specified timeout.";
        }
        return "";
    }

    // The exception's message, or its class name when it has none; never null.
    static String getMessage(Throwable e)
    {
        String message = e.getMessage();
        // A null or empty message is replaced by the simple class name; for example, an
        // IOException without a message yields "IOException".
        return message == null || message.isEmpty() ? e.getClass().getSimpleName() : message;
    }

    static Exception asException(Exception ex)
    {
        // The same instance is returned unchanged.
        return ex;
    }
}
