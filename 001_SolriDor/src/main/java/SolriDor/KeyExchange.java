package SolriDor;

import java.math.BigInteger;

/** A key exchange: our own point out, the peer's point in, a shared secret back. */
abstract class KeyExchange
{
	protected int keySize;
	protected int namedCurve;

	public abstract byte[] encodePoint();

	public abstract byte[] getEncodedPoint();

	public abstract void setX(BigInteger x);

	public abstract void setY(BigInteger y);

	public abstract void reset();

	public abstract void loadCurve(int namedCurveId) throws EccException;

	public abstract byte[] getSharedSecret() throws EccException;

	public abstract byte[] getSecretBytes() throws EccException;

	public abstract void setEncodedLocalPoint(byte[] encodedPoint);
}
