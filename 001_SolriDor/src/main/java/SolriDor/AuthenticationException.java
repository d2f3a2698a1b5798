package SolriDor;

/** The error the SharePoint client components throw, with an int code (909: a batch had failed items). */
public class AuthenticationException extends DecodeException {

    public AuthenticationException(int code, String message) {
        super(code, message);
    }
}
