package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

/** A formatter in SQL-function style: every input is a parameter. */
public abstract class BaseFormatter implements RSBFormatter {

    public String format(String[] values, String[] params) throws RSBException {
        return formatValues(params == null ? new String[0] : params);
    }

    public abstract String formatValues(String[] params) throws RSBException;
}
