/*
 * Formats the difference between the attribute's date and a comparison date (now by default) as a
 * number in day, hour, minute, second or millisecond units. The parameters give the interval, the
 * comparison date and an optional input format. Any failure comes back as an RSBException named
 * after the formatter.
 */
package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class DateDiffFormatter extends FormatterBase implements RSBFormatter {

    public DateDiffFormatter()
    {
    }

    @Override
    public String info()
    {
        return (new StringBuilder()).append("<rsb:info title='[rss:attr | ").append(StringUtils.getFormatterName(this)).append("([interval][, value][, inputformat])]' desc='Returns the difference (in units specified by the first parameter) between now and the date specified by the second parameter.'>").append("<ns prefix='Date'           name=http://www.vendor.example/formatters/date />").append("<input name='interval' desc='The optional interval you want the result in. Specify day, hour, minute, second, or millisecond.' default='Minute' values='Day,Hour,Minute,Second,Millisecond'/>").append("<input name='value' desc='The optional string representation of the date to compare with attribute value. Default is now.'/><input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/><output desc='The difference between the two dates.'/></rsb:info>").toString();
    }

    @Override
    public String format(String value, String params[])
            throws RSBException
    {
        try
        {
            String interval = "Minute";
            String inputformat = null;
            DateTimeValue date = DateTimeValue.now();
            if(params != null)
            {
                if(params.length > 0)
                    interval = StringUtils.defaultIfEmpty(params[0], "Minute");
                // The input format is read before params[1] is parsed, so that it applies to the
                // comparison date as well as to the value.
                if(params.length > 2)
                    inputformat = params[2];
                if(params.length > 1)
                    date = DateTimeValue.parse(params[1], inputformat);
            }
            // Matching ignores case, so "HOUR" and "hour" both give unit 1; a name outside the
            // five leaves -1 to be passed to diff.
            String unitName = interval.toLowerCase();
            // 0 = day, 1 = hour, 2 = minute, 3 = second, 4 = millisecond
            int unit = -1;
            if(unitName.equals("day"))
                unit = 0;
            else if(unitName.equals("hour"))
                unit = 1;
            else if(unitName.equals("minute"))
                unit = 2;
            else if(unitName.equals("second"))
                unit = 3;
            else if(unitName.equals("millisecond"))
                unit = 4;
            // The value is parsed with now as the second argument and the same input format; diff
            // is then taken against the comparison date and formatted as a number.
            return StringUtils.formatNumber(StringUtils.parseDate(value, DateTimeValue.now(), inputformat).diff(date, unit));
        }
        catch(Exception ex)
        {
            // ErrorMessages.getMessage falls back to the exception's class name, so the message
            // here is never null.
            throw new RSBException(StringUtils.getFormatterName(this), ErrorMessages.getMessage(ex));
        }
    }
}
