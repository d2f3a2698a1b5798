/*
 * Formatter that tests whether the input path is an existing directory. It returns the first
 * argument (default "true") when it is and the second (default "false") otherwise; info describes
 * this usage as markup.
 */
package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class DirExistsFormatter extends FormatterBase implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | direxists([ifexist][, ifnotexist])]' desc='Returns true (or ifexist) if the directory exists, false (or ifnotexist) otherwise.'>"
      + "<ns prefix='Path'           name='http://www.formatters.example/formatters/path' />"
      + "<input name='ifexist' desc='The optional value returned if the directory exists.' default= 'true' />"
      + "<input name='ifnotexist' desc='The optional value returned if the directory does not exist.' default= 'false' />"
      + "<output desc='The string true/false or ifexist/ifnotexist as described.'/>"
      + "</rsb:info>";
  }

  public String format(String input, String[] args) throws RSBException {
    String direxists = (args != null && args.length > 0) ? args[0] : "true";
    String dirnotexists = (args != null && args.length > 1) ? args[1] : "false";
    // ifexist is returned only when the input is non-empty, exists and is a directory. Example:
    // the path of an existing regular file fails the directory check and yields ifnotexist, as
    // does an empty input.
    return !(StringUtils.isNullOrEmpty(input) || !StringUtils.pathExists(input) || !StringUtils.isDirectory(input)) ? direxists : dirnotexists;
  }
}
