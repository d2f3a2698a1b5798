package SolriDor;

/** The codec and component error, with an int code. Unchecked: it is thrown from methods without a throws clause. */
public class DecodeException extends RuntimeException {
    private final int code;

    public DecodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DecodeException(String message) {
        this(0, message);
    }

    public DecodeException(Exception cause) {
        this(cause, 0, ErrorMessages.getMessage(cause));
    }

    public DecodeException(Exception cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
