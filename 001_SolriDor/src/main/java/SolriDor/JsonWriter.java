package SolriDor;

/**
 * Builds JSON text by appending only. Nothing checks nesting, so the caller must balance every
 * begin with an end.
 */
public class JsonWriter {
   /**
    * True after a complete value, so the next key, value or opening bracket gets a comma in front
    * of it.
    */
   private boolean needsSeparator = false;
   private StringBuffer buffer = new StringBuffer();

   public JsonWriter beginObject() {
      this.separate();
      this.buffer.append('{');
      // Nothing needs separating right after an opening bracket.
      this.needsSeparator = false;
      return this;
   }

   public JsonWriter endObject() {
      // There is no separate() call here, so a closing bracket never takes a comma in front of it.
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
      // writeKey adds the comma and appendValue does not, which keeps the key and its value
      // together.
      return this.writeKey(key).appendValue(value, quoted);
   }

   public JsonWriter writeKey(String key) {
      this.separate();
      this.buffer.append(Utils.toJsonString(key));
      this.buffer.append(':');
      return this;
   }

   public JsonWriter appendValue(String value, boolean quoted) {
      if(value == null) {
         // null is written as the bare literal even when quoting is requested.
         this.buffer.append("null");
      } else {
         this.buffer.append(quoted?quote(value):value);
      }

      this.needsSeparator = true;
      return this;
   }

   /**
    * The text is appended exactly as given.
    */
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

   @Override
   public String toString() {
      return this.buffer.toString();
   }

   private static String quote(String value) {
      if(value == null) {
         return "null";
      } else if(value.length() <= 0) {
         return "\"\"";
      } else {
         return Utils.toJsonString(value);
      }
   }
}
