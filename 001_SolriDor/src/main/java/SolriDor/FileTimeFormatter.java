/*
 * Formatter that parses the input as a file time in the local time zone and formats the result
 * with an optional format specifier. Any failure is rethrown as an RSBException carrying the
 * formatter's name.
 */
package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class FileTimeFormatter extends FormatterBase implements RSBFormatter {

  public String info() {
    return "<rsb:info title='[rss:attr | fromfiletime([outputformat])]' desc='Converts a valid file time to a valid datetime value formatted as specified by the parameter if one was provided.'>"
      + "<ns prefix='Date'           name=http://www.formatters.example/formatters/date />"
      + "<input name='outputformat' desc='The optional output format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.' />"
      + "<output desc='The filetime converted to a valid datetime string.'/>"
      + "</rsb:info>";
  }

  public String format(String input, String[] args) throws RSBException {

    try
    {
      // With no arguments the format specifier passed on is null.
      return StringUtils.parseFileTime(input, DateTimeValue.localZone()).format(
        (args != null && args.length > 0) ? args[0] : null
        );
    }
    catch (Exception e) {
      throw new RSBException(StringUtils.getFormatterName(this), ErrorMessages.getMessage(e));
    }
  }
}
