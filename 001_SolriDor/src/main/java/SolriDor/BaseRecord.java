package SolriDor;

/** Base of the stored records: shared empty bytes and a shallow clone. */
class BaseRecord implements Cloneable {
   static final byte[] EMPTY_BYTES = new byte[0];

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
