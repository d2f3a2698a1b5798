package SolriDor;

import belvomex.RSBException;

/** An RSBException that also carries a SQL state, kept as its details. */
public class SqlStateException extends RSBException {

    public SqlStateException(String sqlState, String code, String message) {
        super(code, message, sqlState);
    }
}
