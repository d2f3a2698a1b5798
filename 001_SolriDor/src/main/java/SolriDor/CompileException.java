package SolriDor;

import belvomex.RSBException;

/** A template error; the code is the tag's name. */
public class CompileException extends RSBException {
    public CompileException(String tag, String message, TagModel model) {
        super(tag, message);
    }
}
