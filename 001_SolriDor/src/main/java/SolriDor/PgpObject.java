package SolriDor;

/** Base of the OpenPGP objects: the packet bytes they were loaded from. */
class PgpObject {
	protected byte[] data = new byte[0];

	public byte[] getData() {
		return data;
	}

	public int getDataLength() {
		return data.length;
	}
}
