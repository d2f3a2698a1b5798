/*
 * Callback contract with one method for each kind of piece a producer reports: names, values,
 * typed entries with a flag, comments, indexed values, string lists, tags, attributes, sections,
 * pairs and fields.
 */
package SolriDor;

public interface ValueSink {
   void addName(String name);

   void addValue(String value);

   void addEntry(String name, String value, String type, boolean flag);

   void addComment(String comment);

   void addIndexed(int index, String value);

   void addList(String name, String[] values);

   void addTag(String tag);

   void addAttribute(String attribute);

   void addSection(String section);

   void addPair(String name, String value);

   void addNamedEntry(String name, String value, String type, boolean flag);

   void addField(String name, String value);
}
