/*
 * Decrypts a stream. It first reads the 16-byte IV from the head of the input, then sets up an AES
 * CBC cipher with that IV and the key. CipherInputStream uses the cipher to decrypt the remaining
 * bytes as they are read, and any setup failure becomes a ProtectionException.
 */
package SolriDor;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Reads what EncryptingOutputStream wrote: the 16-byte IV, then AES/CBC/PKCS5Padding ciphertext. */
public class DecryptingInputStream extends CipherInputStream {
    public DecryptingInputStream(InputStream in, byte[] key) throws ProtectionException {
        super(in, start(in, key));
    }

    private static Cipher start(InputStream in, byte[] key) throws ProtectionException {
        try {
            byte[] iv = in.readNBytes(16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (Exception e) {
            throw new ProtectionException(e);
        }
    }
}
