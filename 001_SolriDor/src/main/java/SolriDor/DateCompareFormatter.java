/*
 * Compares the date in the attribute value with a date given as the first parameter, which
 * defaults to now, and returns the sign of the comparison as a formatted number. An optional
 * second parameter is the input format. It is used both to parse the parameter date and to parse
 * the attribute value. info returns the descriptor markup that documents the two inputs and the
 * output.
 */
package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class DateCompareFormatter extends FormatterBase implements RSBFormatter
{
    
    public String info()
    {
        return "<rsb:info title='[rss:attr | "
            + StringUtils.getFormatterName(this)+ "([value][, inputformat])]' "
            + "desc='Returns a signed number indicating the relative values of dates represented by the attribute value and parameter value.'>"
            + "<ns prefix='Date'           name=http://www.belvomex.com/formatters/date />"
            + "<input name='value' desc='The optional string representation of the date that will be compared with the attribute value. Default is now.'/>"
            + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
            + "<output desc='A signed number that will be less than 0 if date represented by attribute value is before the date represented by parameter value, 0 if they are they same, greater than 0 if"
        + "  if date represented by attribute value is after the date represented by parameter value.'/>"
            + "</rsb:info>";
    }


    public String format(String value, String[] args) throws RSBException
    {
        try
        {
            // Starts as the current time and is replaced only by a non-empty first parameter.
            DateTimeValue sdtB=DateTimeValue.now();

            // optional input format
            String inputFormat=null;
            if (args!=null)
            {

                // Read before the first parameter is parsed, so the same format applies to the
                // comparison date and to the attribute value.
                if (args.length>1) inputFormat=args[1];
                
                if (args.length>0&&!StringUtils.isNullOrEmpty(args[0]))
                    sdtB=DateTimeValue.parse(args[0], inputFormat);
            }

            DateTimeValue sdtA=StringUtils.parseDate(value,DateTimeValue.now(), inputFormat);
                 
           // The value date is compared against the parameter date, so an attribute date earlier
           // than the parameter date gives a negative number and an equal date gives 0. Any parse
           // or compare failure is rethrown as an RSBException carrying the formatter's name.
           return StringUtils.formatNumber(sdtA.compareTo(sdtB));
        }

        catch(Exception e)
        {
            throw new RSBException(StringUtils.getFormatterName(this), ErrorMessages.getMessage(e));
        }
    }
}
