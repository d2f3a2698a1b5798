/*
 * Formats a numeric string with a fixed number of decimal places, two by default. For example,
 * format("1234.5", {"2"}) gives "1,234.50". A value that doesn't parse as a number is treated as
 * 0.0 and gives "0.00".
 */
package SolriDor;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import belvomex.RSBException;
import belvomex.RSBFormatter;

// Formats a number with optional number of decimal places
public class DecimalFormatter extends FormatterBase implements
    RSBFormatter {

  @Override
  public String info() {
    return
        "<rsb:info title='[rss:attr | decimal([integer_count])]' desc='Returns the numeric value formatted as a decimal number.'>" +
        "<ns prefix=String         name=http:" + "/" + "/" + "www.belvomex.com/formatters/string />" +
        "<input name='count' desc='The optional number that indicates how many places to the right of the decimal are displayed. Default is 2.' default='2'/>" +
        "<output desc='The original value formated as decimal.'/>" +
        "</rsb:info>";
  }

  // Performed formatting operation
  @Override
  public String format(String value, String[] args) throws RSBException {

    int i = 2;
    if ( (args != null) && (args.length > 0)) {
      // A count that doesn't parse falls back to 2.
      i = StringUtils.toInt(args[0], 2);
    }

    double v = StringUtils.toDouble(value, 0.0);

    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    // A negative count skips the rounding and keeps NumberFormat's default fraction digits.
    if (i >= 0) {
      nf.setMaximumFractionDigits(i);
      nf.setMinimumFractionDigits(i);
      // Rounding the decimal text of the double gives half-up results on the printed digits. For
      // example, 2.675 rounds to 2.68 even though its binary value is slightly below 2.675.
      v = (new BigDecimal(Double.toString(v))).setScale(i,
          BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    return nf.format(v);
  }
}
