/*
 * Converts a Timestamp or DateTimeValue to a date-time string, using config.dateFormat (or a
 * built-in pattern when that is empty) and config.timeZone. null passes through as null, and any
 * other type raises an RSBException.
 */
package SolriDor;

import java.sql.Timestamp;

import belvomex.RSBException;

class TimestampValueCast implements ValueCast {
    @Override
    public Object cast(final Object o, TransferOptions config) throws Exception {
        if (o == null)
            return null;

        // Default format.
        String fmt = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
        if (!StringUtils.isNullOrEmpty(config.dateFormat))
            fmt = config.dateFormat;

        final Object r;

        if (o instanceof Timestamp)
            r = new DateTimeValue(((Timestamp)o).getTime()).format(fmt, config.timeZone);
        else if (o instanceof DateTimeValue)
            r = ((DateTimeValue)o).format(fmt, config.timeZone);
        else
            throw new RSBException("TimeStampValueCast", "The column type() is not the same as the object type("
                + o.getClass().getName() + ")");

        return r;
    }
}
