package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

/** A formatter of one attribute value: null when the attribute has no values. */
public abstract class FormatterBase implements RSBFormatter {

    public String format(String[] values, String[] params) throws RSBException {
        String[] p = params == null ? new String[0] : params;
        if (values == null || values.length == 0)
            return format((String) null, p);
        return format(values[0], p);
    }

    public abstract String format(String value, String[] params) throws RSBException;
}
