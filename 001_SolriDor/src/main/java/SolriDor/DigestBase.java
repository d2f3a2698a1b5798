/*
 * Declares a keyed hash for subclasses: set the key, reset, feed blocks through hashBlock, then
 * call computeHash.
 */
package SolriDor;

/** A keyed hash fed block by block. */
abstract class DigestBase
{
  protected int hashSize;

  public abstract void setKey(byte[] key) throws EccException;

  public abstract void reset() throws EccException;

  protected abstract void hashBlock(byte[] buf, int start, int length) throws EccException;

  protected abstract byte[] computeHash() throws EccException;
}
