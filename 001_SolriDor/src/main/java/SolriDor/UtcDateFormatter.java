/*
 * Formatter that ignores its value and parameters and returns DateTimeValue.now() formatted with a
 * null pattern and a true flag. info returns the formatter's XML description, with its title,
 * namespace and datetime output.
 */
package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class UtcDateFormatter extends FormatterBase implements RSBFormatter
{

    @Override
    public String info()
    {
        return "<rsb:info title='GETUTCDATE()' desc='Returns the current time stamp of the database system formatted as a UTC datetime value. This value is equal to SYSUTCDATETIME.'>" +
               "<ns prefix=SqlDate         name=http://www.formatters.example/formatters/string />" + 
               "<output desc='The current time stamp of the database system formatted as a UTC datetime value.' xs:type='datetime'/></rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws RSBException
    {
        return DateTimeValue.now().format(null, true);
    }
}
