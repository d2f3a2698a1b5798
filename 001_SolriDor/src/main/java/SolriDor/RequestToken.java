/*
 * Identifies a request by its source, an int kind, a string key, an optional suffix and a property
 * table. When no key is given, one is drawn from a counter shared by every instance in the process
 * and guarded by a lock, so concurrent constructors do not get the same number.
 */
package SolriDor;

import java.util.Hashtable;

public class RequestToken {
   private RequestSource source;
   private final int kind;
   private Hashtable<String,Object> properties;
   /**
    * This counter is static and shared by all tokens, and every access happens under idLock.
    */
   private static int nextId = 0;
   private static Object idLock = new Object();
   private String key;
   private String suffix;

   public RequestToken(RequestSource source, int kind) {
      this.key = "";
      this.suffix = "";
      this.source = source;
      this.kind = kind;
      this.key = this.nextKey();
   }

   public RequestToken(RequestSource source, int kind, String key) {
      this.key = "";
      this.suffix = "";
      this.source = source;
      this.kind = kind;
      // A null or empty key falls back to a generated one.
      if(key != null && key.length() > 0) {
         this.key = key;
      } else {
         this.key = this.nextKey();
      }

   }

   public RequestToken(RequestSource source, int kind, String key, String suffix) {
      this.key = "";
      this.suffix = "";
      this.source = source;
      this.kind = kind;
      // The suffix is stored as given and may be null. The other constructors leave it as "".
      this.suffix = suffix;
      if(key != null && key.length() > 0) {
         this.key = key;
      } else {
         this.key = this.nextKey();
      }

   }

   public RequestSource getSource() {
      return this.source;
   }

   public void setSource(RequestSource source) {
      this.source = source;
   }

   public int getKind() {
      return this.kind;
   }

   public void setProperties(Hashtable<String,Object> properties) {
      this.properties = properties;
   }

   public Hashtable<String,Object> getProperties() {
      return this.properties;
   }

   public String getKey() {
      return this.key;
   }

   public String getSuffix() {
      return this.suffix;
   }

   // Hands out sequential ids, wrapping back to zero once the counter reaches 32767.
   private String nextKey() {
      synchronized(idLock) {
         int id = nextId;
         // When nextId is 32767, that value is returned, the counter is reset to 0 and then
         // incremented to 1. As a result, "0" is handed out only on the very first call.
         if(nextId >= 32767) {
            nextId = 0;
         }

         ++nextId;
         return id + "";
      }
   }
}
