/*
 * Builds JSON text in one of two ways. The first appends tokens to a buffer and inserts commas
 * automatically through needsSeparator. The second uses add, which sets values by path in a
 * Jackson tree. Once add has been called, toString writes the tree and ignores the buffer. reset
 * clears only the buffer.
 */
package SolriDor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;

public class JsonWriter {
   /**
    * This flag is true after a complete value, so the next value, key or opening bracket is
    * preceded by a comma. For example, beginObject, writeProperty("a","1"), writeProperty("b","2")
    * and endObject give {"a":"1","b":"2"}.
    */
   private boolean needsSeparator = false;
   private StringBuffer buffer = new StringBuffer();
   /** The document built by add(); when there is one, toString() writes it. */
   private ObjectNode tree;
   private boolean indent = false;

   public JsonWriter beginObject() {
      this.separate();
      this.buffer.append('{');
      // Right after an opening bracket no comma is due.
      this.needsSeparator = false;
      return this;
   }

   public JsonWriter endObject() {
      this.buffer.append('}');
      this.needsSeparator = true;
      return this;
   }

   public JsonWriter beginArray() {
      this.separate();
      this.buffer.append('[');
      this.needsSeparator = false;
      return this;
   }

   public JsonWriter endArray() {
      this.buffer.append(']');
      this.needsSeparator = true;
      return this;
   }

   public JsonWriter writeValue(String value) {
      return this.writeValueSeparated(value, true);
   }

   public JsonWriter writeValueSeparated(String value, boolean quoted) {
      this.separate();
      return this.appendValue(value, quoted);
   }

   public JsonWriter writeProperty(String key, String value) {
      return this.writePropertyWith(key, value, true);
   }

   public JsonWriter writePropertyWith(String key, String value, boolean quoted) {
      return this.writeKey(key).appendValue(value, quoted);
   }

   /**
    * The separator check happens before the key only. After the colon the flag stays false, and
    * appendValue adds no comma.
    */
   public JsonWriter writeKey(String key) {
      this.separate();
      this.buffer.append(StringUtils.toJsonString(key));
      this.buffer.append(':');
      return this;
   }

   /**
    * A null value is written as null whether or not it is quoted. An unquoted value is inserted
    * exactly as given.
    */
   public JsonWriter appendValue(String value, boolean quoted) {
      if(value == null) {
         this.buffer.append("null");
      } else {
         this.buffer.append(quoted?quote(value):value);
      }

      this.needsSeparator = true;
      return this;
   }

   public JsonWriter writeRaw(String text) {
      this.separate();
      this.buffer.append(text);
      this.needsSeparator = true;
      return this;
   }

   public JsonWriter separate() {
      if(this.needsSeparator) {
         this.buffer.append(',');
      }

      this.needsSeparator = false;
      return this;
   }

   public JsonWriter reset() {
      this.needsSeparator = false;
      this.buffer.setLength(0);
      return this;
   }

   /**
    * Sets the value at a path such as "/json/parent/id", creating the objects on the way. The
    * document is written with non-ASCII characters escaped, so it can travel in a header.
    */
   public JsonWriter add(String path, String value, JsonType type) {
      if(this.tree == null) {
         this.tree = JsonNodeFactory.instance.objectNode();
      }

      String[] names = StringUtils.split(path, true, "/");
      ObjectNode node = this.tree;
      // The split drops empty segments and the loop starts at index 1, so the first segment names
      // the tree itself. For "/json/parent/id", "parent" is created under the tree and "id" is set
      // on it.
      for(int i = 1; i < names.length - 1; ++i) {
         // A name that already holds a non-object value is replaced by a new empty object.
         node = node.get(names[i]) instanceof ObjectNode ? (ObjectNode)node.get(names[i]) : node.putObject(names[i]);
      }

      String name = names[names.length - 1];
      // A BOOLEAN value becomes true only for "true", ignoring case. STRING_RAW is written
      // unescaped as raw JSON. Every other type is stored as a string.
      if(type == JsonType.BOOLEAN) {
         node.put(name, Boolean.parseBoolean(value));
      } else if(type == JsonType.STRING_RAW) {
         node.putRawValue(name, new RawValue(value));
      } else {
         node.put(name, value);
      }

      return this;
   }

   public void setIndent(boolean indent) {
      this.indent = indent;
   }

   @Override
   public String toString() {
      if(this.tree == null) {
         return this.buffer.toString();
      }

      // A new mapper is built on each call. The indent setting chooses pretty-printed or compact
      // output.
      JsonMapper mapper = JsonMapper.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
      try {
         return this.indent ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.tree) : mapper.writeValueAsString(this.tree);
      } catch (JsonProcessingException e) {
         throw new IllegalStateException(e);
      }
   }

   private static String quote(String value) {
      if(value == null) {
         return "null";
      } else if(value.length() <= 0) {
         return "\"\"";
      } else {
         return StringUtils.toJsonString(value);
      }
   }
}
