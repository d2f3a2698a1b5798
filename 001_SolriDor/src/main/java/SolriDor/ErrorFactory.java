package SolriDor;

import belvomex.RSBException;

/** Builds the RSBException that a caller throws. */
public class ErrorFactory {

    public static RSBException create(String code, String template, Object... args) {
        return new RSBException(code, StringUtils.format(template, args));
    }
}
