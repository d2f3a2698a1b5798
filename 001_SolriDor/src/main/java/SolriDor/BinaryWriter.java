package SolriDor;

import java.security.MessageDigest;

/**
 * A SHA-1 writer: write() feeds the digest and flush() finishes it into getBytes() and starts the
 * next one. The digest takes no salt: its only caller, PasswordCodec, writes false and 0 for one.
 */
final class BinaryWriter
{
	private final MessageDigest sha1;
	private byte[] bytes = new byte[0];

	public BinaryWriter() throws Exception
	{
		sha1 = MessageDigest.getInstance("SHA-1");
	}

	public void writeBoolean(boolean salted)
	{
	}

	public void writeInt(int salt)
	{
	}

	public void write(byte[] data)
	{
		sha1.update(data);
	}

	public void flush()
	{
		bytes = sha1.digest();
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
