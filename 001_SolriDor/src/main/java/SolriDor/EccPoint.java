package SolriDor;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A point of curve curveId (0 P-256, 1 P-384, 2 P-521, 3/5 X25519, 4/6 X448). The NIST curves are
 * structured (keyData holds the uncompressed X9.62 point); the X curves keep their raw u-coordinate in
 * rawData. A generated point also holds its private key.
 */
class EccPoint
{
	public byte[] rawData;
	public byte[] keyData;
	public int curveId;
	PrivateKey privateKey;
	PublicKey publicKey;

	public boolean isStructured()
	{
		return curveId <= 2;
	}

	public byte[] encode(boolean compressed)
	{
		return keyData;
	}

	public void decode(byte[] encoded)
	{
		keyData = encoded;
	}

	public void copyFrom(EccPoint point, boolean withPrivateKey)
	{
		curveId = point.curveId;
		rawData = point.rawData;
		keyData = point.keyData;
		privateKey = withPrivateKey ? point.privateKey : null;
		publicKey = point.publicKey;
	}

	public int getKeySize()
	{
		byte[] data = isStructured() ? keyData : rawData;
		return data == null ? 0 : data.length * 8;
	}
}
