/*
 * A plain mutable record of an entry's name, description, flags, data, times, size, child and
 * attribute vectors, deleted flag, type, hash and salt. The constructor starts every field at an
 * empty or zero value, so a new record holds no null strings, arrays or vectors.
 */
package SolriDor;

import java.util.Vector;

class EntryRecord extends BaseRecord {
   public String name;
   public String description;
   public int flags;
   public byte[] data;
   public long createdAt;
   public long modifiedAt;
   public long accessedAt;
   public long size;
   public Vector children;
   public Vector attributes;
   public boolean deleted;
   public int type;
   public byte[] hash;
   public byte[] salt;

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   public EntryRecord() {
      this.name = "";
      this.description = "";
      this.flags = 0;
      // The byte arrays start out as the shared EMPTY_BYTES, while each record gets its own new
      // vectors.
      this.data = EntryRecord.EMPTY_BYTES;
      this.createdAt = 0L;
      this.modifiedAt = 0L;
      this.accessedAt = 0L;
      this.size = 0L;
      this.children = new Vector();
      this.attributes = new Vector();
      this.deleted = false;
      this.type = 0;
      this.hash = EntryRecord.EMPTY_BYTES;
      this.salt = EntryRecord.EMPTY_BYTES;
   }
}
