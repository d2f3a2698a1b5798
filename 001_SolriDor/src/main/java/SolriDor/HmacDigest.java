/*
 * Computes an HMAC on top of DigestBase, using a JCA Mac from the "BCFIPS" provider. The key must
 * be set before the first block is hashed, because the Mac is initialized lazily on the first
 * hashBlock call. computeHash finishes the round and clears the hashing flag, so the next block
 * starts a new round with the current key. reset creates a fresh Mac. The hash size comes from the
 * suffix of the algorithm name.
 */
package SolriDor;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class HmacDigest
  extends DigestBase
{
  private Mac mac = null;
  private Key key = null;
  /**
   * True from the first hashBlock until computeHash or reset; setKey is refused while it is true.
   */
  private boolean hashing;
  private String algorithm;

  public HmacDigest(String algo)
    throws EccException
  {
    algorithm = algo;
    hashing = false;
    hashSize = digestBitLength(algo);
    reset();
  }

  @Override
  public void setKey(byte[] key)
    throws EccException
  {
    if (hashing == true) {
      throw new EccException("Cannot set key once hashing has begun.");
    }
    // The key spec is tagged with the same algorithm name as the Mac.
    this.key = new SecretKeySpec(key, algorithm);
  }

  @Override
  public void reset()
    throws EccException
  {
    try
    {
      // Each reset creates a new Mac instance, and provider lookup failures are rethrown as
      // EccException.
      mac = Mac.getInstance(algorithm, "BCFIPS");
    }
    catch (Exception e) {
      throw new EccException(e.getMessage());
    }
    hashing = false;
  }

  @Override
  protected void hashBlock(byte[] buf, int start, int length)
    throws EccException
  {
    if (!hashing) {
      hashing = true;
      try {
        // A key that was never set, or that does not fit the algorithm, fails here on the first
        // data block, not at setKey.
        mac.init(key);
      }
      catch (Exception e) {
        throw new EccException(e.getMessage());
      }
    }
    mac.update(buf, start, length);
  }

  @Override
  protected byte[] computeHash()
    throws EccException
  {
    // Clearing the flag lets setKey change the key before the next round, which calls init again.
    hashing = false;
    return mac.doFinal();
  }

  /**
   * Matches lower-case suffixes with case-sensitive endsWith, so "hmacsha256" gives 256 but
   * "HmacSHA256" gives -1; null, empty or unknown names also give -1.
   */
  private static int digestBitLength(String algorithm)
  {
    if (StringUtils.isNullOrEmpty(algorithm)) {
      return -1;
    }
    else if (algorithm.endsWith("sha1")) {
      return 160;
    }
    else if (algorithm.endsWith("sha256")) {
      return 256;
    }
    else if (algorithm.endsWith("sha224")) {
      return 224;
    }
    else if (algorithm.endsWith("sha384")) {
      return 384;
    }
    else if (algorithm.endsWith("sha512")) {
      return 512;
    }
    else if (algorithm.endsWith("md5")) {
      return 128;
    }
    else {
      return -1;
    }
  }
}
