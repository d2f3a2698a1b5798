/*
 * Turns a password into prefixed text and checks a stored value against a mask and seed. encode
 * writes a false flag, a zero int and the UTF-8 bytes, then writes the bytes gathered so far a
 * second time. The result is emitted as "SHA1SHA1:*" plus hex when no AES key was given, or as
 * "aes256pk:" plus encrypted bytes when one was. verify reads either form back through decodeHex.
 */
package SolriDor;

import java.io.ByteArrayOutputStream;

final class PasswordCodec extends AbstractPasswordCodec
{
	private AesEncryptor aesCipher;
	private byte[] aesKey;
	private String encodedPassword;
	private byte[] seed;
	private byte[] mask;

	public PasswordCodec(byte[] aesKey) throws Exception
	{
		this(new byte[0], new byte[0], null, aesKey);
	}

	public PasswordCodec(byte[] mask, byte[] seed, String dbpwd, byte[] aesKey) throws Exception
	{
		this.mask = mask;
		this.seed = seed;
		this.encodedPassword = dbpwd;
		
		if (aesKey != null)
		{
			this.aesKey = aesKey;
			aesCipher = new AesEncryptor();
		}
	}

	@Override
	public String encode(String password) throws Exception
	{
		// Null stays null, and text that already carries either prefix is returned unchanged, so a
		// value is never encoded twice.
		if (null == password) return null;
		else if (password.startsWith("SHA1SHA1:")) return password;
		else if (password.startsWith("aes256pk:")) return password;
		
		BinaryWriter writer = new BinaryWriter();
		writer.writeBoolean(false);
		writer.writeInt(0);
		writer.write(StringUtils.toBytes(password, "utf-8"));
		writer.flush();
		
		// Feed the first result back in for a second pass.
		writer.write(writer.getBytes());
		writer.flush();
		
		byte[] encoded = writer.getBytes();
		if (aesCipher == null)
		{
			// SHA1 Schema
			return toSha1Text(encoded);
		}
		else
		{
			// AES Schema
			return "aes256pk:" + StringUtils.encodeBytes(aesCipher.encrypt(aesKey, encoded));
		}
	}

	public static String toSha1Text(byte[] encoded)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("*");
		for (int i = 0; i < encoded.length; i++)
		{
			// OR-ing with 0xffffff00 makes toHexString return exactly eight digits, so
			// substring(6) keeps two: byte 0x0A gives ffffff0a, then 0a.
			int v = 0xffffff00 | (encoded[i] & 0x000000ff);
			builder.append(Integer.toHexString(v).substring(6));
		}
		return "SHA1SHA1:" + builder.toString();
	}

	@Override
	public boolean verify() throws Exception
	{
		byte[] encoded = decodeHex(encodedPassword);
				
		// With an empty mask, only an absent or empty stored value verifies.
		if (mask.length == 0)
		{
			if (encoded == null || encoded.length <= 0) return true;
			else return false;
		}

		// Hashes seed followed by the decoded value, XORs that digest with mask, then hashes the
		// result again. It succeeds only if that second hash equals the decoded value byte for
		// byte. mask must be at least as long as the digest.
		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		ms.write(seed);
		ms.write(encoded);
		byte[] crypted = StringUtils.digest("SHA1", ms.toByteArray());

		for (int i = 0; i < crypted.length; i++)
			crypted[i] = (byte) (mask[i] ^ crypted[i]);

		byte[] xor_decrypted = StringUtils.digest("SHA1", crypted);

		if (encoded.length == xor_decrypted.length)
		{
			for (int i = 0; i < encoded.length; i++)
			{
				if (encoded[i] != xor_decrypted[i]) return false;
			}
			return true;
		}

		return false;
	}

	private byte[] decodeHex(String password) throws Exception
	{
		if (null == password) return null;
		else if (password.startsWith("aes256pk:"))
		{
			// Decode AES
			String aes = password.substring("aes256pk:".length());
			// aes256pk values can be read only when the constructor received an AES key.
			if (aesCipher == null) throw new Exception("AES256 Encryptor should be initialized.");
			return aesCipher.decrypt(aesKey, StringUtils.decodeBytes(aes));
		}

		// If start with SHA1SHA1, we have to strip this prefix.
		if (password.startsWith("SHA1SHA1:"))
		{
			password = password.substring("SHA1SHA1:".length());
		}

		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		// Starting at 1 skips the "*" added by toSha1Text, and each following pair of digits gives
		// one byte, so "*0aff" yields 0x0A, 0xFF. An odd number of digits makes the last substring
		// run out of range.
		for (int i = 1; i < password.length(); i += 2)
		{
			String hex = password.substring(i, i + 2);
			Integer value = Integer.valueOf(hex, 16);
			byte b = (byte) value.intValue();
			bs.write(new byte[] { b });
		}
		return bs.toByteArray();
	}
}
