/*
 * Splits a value of the form "host@domain/path" into its parts, falling back to the given default
 * domain and default path. For example, "srv@corp/a/b" gives host "srv", domain "corp", path
 * "a/b", normalized "srv@corp" and fullPath "srv@corp/a/b". Equality and hashing use only the
 * normalized host@domain, ignoring case, so the path does not matter.
 */
package SolriDor;

class HostPath {
   String normalized = "";
   String fullPath = "";
   String host = "";
   String domain = "";
   String path = "";

   HostPath(String value) {
      this.parse(value, "", "");
   }

   HostPath(String value, String defaultDomain) {
      this.parse(value, defaultDomain, "");
   }

   HostPath(String value, String defaultDomain, String defaultPath) {
      this.parse(value, defaultDomain, defaultPath);
   }

   public void reset() {
      String empty = "";
      this.path = empty;
      this.domain = empty;
      this.host = empty;
      this.fullPath = empty;
      this.normalized = empty;
   }

   public void parse(String value, String defaultDomain, String defaultPath) {
      this.reset();
      // Only the first slash splits the value, so later slashes stay in the path.
      int slash = value.indexOf("/");
      if(slash >= 0) {
         this.path = value.substring(slash + 1);
         this.host = value.substring(0, slash);
      } else {
         this.path = defaultPath;
         this.host = value;
      }

      // "@" is searched for only in the part before the slash.
      int at = this.host.indexOf("@");
      if(at >= 0) {
         this.domain = this.host.substring(at + 1);
         this.host = this.host.substring(0, at);
      } else {
         this.domain = defaultDomain;
      }

      // An empty half is left out with no "@". For example, "@corp" gives host "" and normalized
      // "corp".
      if(this.host.length() == 0) {
         this.normalized = this.domain;
      } else if(this.domain.length() == 0) {
         this.normalized = this.host;
      } else {
         this.normalized = this.host + "@" + this.domain;
      }

      if(this.path.length() == 0) {
         this.fullPath = this.normalized;
      } else {
         this.fullPath = this.normalized + "/" + this.path;
      }
   }

   @Override
   public boolean equals(Object other) {
      if(other instanceof HostPath) {
         return this.normalized.equalsIgnoreCase(((HostPath)other).normalized);
      } else {
         // A String is compared with the normalized form, ignoring case. Any other type is never
         // equal.
         return !(other instanceof String)?false:this.normalized.equalsIgnoreCase((String)other);
      }
   }

   @Override
   public int hashCode() {
      // The value is lowercased before hashing so that objects equal under equalsIgnoreCase hash
      // alike.
      return this.normalized.toLowerCase().hashCode();
   }
}
