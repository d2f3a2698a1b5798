/*
 * Contract for objects that write text into a StringBuilder the caller supplies, either alone or
 * with an extra string value.
 */
package SolriDor;

public interface TextAppender {
   void write(StringBuilder builder);

   void writeWith(StringBuilder builder, String value);
}
