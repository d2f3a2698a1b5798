/*
 * Renders each value as an HTML img tag whose URL asks the Google Chart API for a gauge (cht=gom)
 * chart. The URL is escaped for a single-quoted attribute, and info returns fixed descriptor
 * markup for the formatter.
 */
package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class GoogleMeterFormatter implements RSBFormatter {
  public String info() {
    return "<rsb:info title='[rss:attr | googlemeter([label][, integer_width][, integer_height])]' desc='Returns a Google-o-meter chart pointing to the specified attribute value.'><ns prefix='Graphic'    name='http://www.belvomex.com/formatters/graphics' /><input name='label'  desc='The optional chart label.' default='' /><input name='width'  desc='The optional width of the chart. Default is 400.' default='400' /><input name='height' desc='The optional height of the chart. Default is 600.' default='600' /><output desc='Google-o-meter chart pointing to the specified attr value.'/></rsb:info>";
  }

  /**
   * params are optional and positional: label, width, height, with width and height defaulting to
   * 225 and 125. For values {"70"} and no params, the result is one tag for
   * chs=225x125&cht=gom&chd=t:70&chl=70%. An empty values array gives "".
   */
  public String format(String[] values, String[] params) throws RSBException {
    String result = "";

    String width = "225";
    String height = "125";

    if (params.length > 1)
      width = params[1];
    if (params.length > 2)
      height = params[2];

    for (int i = 0; i < values.length; i++) {
      String label = values[i] + "%";

      // A supplied label replaces the value-plus-percent label for every value.
      if (params.length > 0)
        label = params[0];

      result += "<img src='";
      result += escapeAttr("http://chart.apis.google.com/chart?chs=" + width + "x" + height + "&cht=gom&chd=t:" + values[i] + "&chl=" + label);
      result += "'>";
    }

    return result;
  }

  /**
   * Escapes for a single-quoted HTML attribute. The "&" between URL parameters becomes "&amp;",
   * which the browser decodes back.
   */
  private static String escapeAttr(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
