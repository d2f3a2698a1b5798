package SolriDor;

import belvomex.RSBException;

/** A failure of protected file I/O or of a storage operation. */
public class ProtectionException extends RSBException {
    public ProtectionException(String message) {
        super("", message);
    }

    public ProtectionException(Exception cause) {
        super("", ErrorMessages.getMessage(cause), cause);
    }
}
