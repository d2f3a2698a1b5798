package SolriDor;

import java.security.MessageDigest;

/**
 * A SHA-1 writer: write() feeds the digest and flush() finishes it into getBytes() and starts the
 * next one. writeBoolean(true) makes the next digest begin with the salt given by writeInt.
 */
final class BinaryWriter
{
	private final MessageDigest sha1;
	private boolean salted;
	private int salt;
	private byte[] bytes = new byte[0];

	public BinaryWriter() throws Exception
	{
		sha1 = MessageDigest.getInstance("SHA-1");
	}

	public void writeBoolean(boolean salted)
	{
		this.salted = salted;
	}

	public void writeInt(int salt)
	{
		this.salt = salt;
	}

	public void write(byte[] data)
	{
		sha1.update(data);
	}

	public void flush()
	{
		bytes = sha1.digest();
		if (salted)
		{
			sha1.update(new byte[] { (byte) (salt >>> 24), (byte) (salt >>> 16), (byte) (salt >>> 8), (byte) salt });
		}
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
