/*
 * Encrypts and decrypts byte arrays with AES, putting the IV at the front so decrypt needs only
 * the key and encrypt's output. The key must have an AES length of 16, 24 or 32 bytes.
 */
package SolriDor;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES in CBC mode with PKCS#5 padding; the random 16-byte IV leads the encrypted bytes. */
final class AesEncryptor
{
	public byte[] encrypt(byte[] key, byte[] data) throws Exception
	{
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] body = c.doFinal(data);
		// Padding rounds the data up to whole 16-byte blocks, so 20 bytes of data become 32 bytes
		// of ciphertext and 48 bytes of output.
		byte[] out = Arrays.copyOf(iv, 16 + body.length);
		System.arraycopy(body, 0, out, 16, body.length);
		return out;
	}

	public byte[] decrypt(byte[] key, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is read from bytes 0 to 15, and the ciphertext is everything after them.
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return c.doFinal(data, 16, data.length - 16);
	}
}
