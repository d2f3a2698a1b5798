/*
 * Appends ", " and the hex of each byte up to getLength() to details after calling the base
 * toString, then returns the details value.
 */
package SolriDor;

class ByteArrayHexString extends AbstractByteVector
{
	public ByteArrayHexString()
	{
		initialize(21, 4, false);
		type = 3;
	}

	@Override
	public String toString()
	{
		super.toString();

		byte[] data = getBytes();

		for (int i = 0; i < getLength(); ++i)
		{
			details.append(", ");
			details.append(HexUtils.toHexString(data[i]));
		}

		return details.getValue();
	}
}
