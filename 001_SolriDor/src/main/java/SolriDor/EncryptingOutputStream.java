/*
 * Encrypts everything written to it into the wrapped stream. The helper writes the IV to that
 * stream before the cipher is handed to CipherOutputStream, so the IV always comes before the
 * ciphertext.
 */
package SolriDor;

import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5Padding: writes a random 16-byte IV, then the ciphertext; close() writes the final block. */
public class EncryptingOutputStream extends CipherOutputStream {
    public EncryptingOutputStream(OutputStream out, byte[] key) throws ProtectionException {
        super(out, start(out, key));
    }

    /**
     * Any failure is wrapped in ProtectionException, such as a key that is not 16, 24 or 32 bytes
     * long. The IV is written only after init succeeds, so a failed setup writes nothing.
     */
    private static Cipher start(OutputStream out, byte[] key) throws ProtectionException {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            out.write(iv);
            return cipher;
        } catch (Exception e) {
            throw new ProtectionException(e);
        }
    }
}
