/*
 * Keeps two EccPoint slots for an elliptic-curve key exchange. ownPoint is serialized by
 * encodePoint and passed first to EccUtils.computeSharedSecret. peerPoint carries the curve id,
 * the received encoding and the key size. loadCurve turns a TLS curve id into an internal id
 * stored in peerPoint, then generates a fresh key on that curve into ownPoint. The two static
 * tables translate between internal and TLS curve ids.
 */
package SolriDor;

import java.math.BigInteger;

class EccKeyExchange extends KeyExchange
{
	private EccPoint ownPoint = null;
	private EccPoint peerPoint = null;

	@Override
	public byte[] encodePoint()
	{
		if (ownPoint.isStructured())
			return ownPoint.encode(false);
		else
			return ownPoint.rawData;
	}

	@Override
	public byte[] getEncodedPoint()
	{
		return encodePoint();
	}

	@Override
	public void setX(BigInteger x)
	{
	}

	@Override
	public void setY(BigInteger y)
	{
	}

	@Override
	public void reset()
	{
	}

	@Override
	public void loadCurve(int namedCurveId) throws EccException
	{
		setCurve(namedCurveId, true);
		loadPeerPoint();
	}

	@Override
	public byte[] getSharedSecret() throws EccException
	{
		return EccUtils.computeSharedSecret(ownPoint, peerPoint);
	}

	@Override
	public byte[] getSecretBytes() throws EccException
	{
		return getSharedSecret();
	}

	public void loadPeerPoint() throws EccException
	{
		// Only peerPoint's curve id is read, and peerPoint starts null, so setCurve, setCurveId or
		// setLocalPoint must have run first.
		ownPoint = EccUtils.generateKey(peerPoint.curveId);
	}

	public void setPeerPoint(EccPoint point)
	{
		ownPoint = point;
	}

	@Override
	public void setEncodedLocalPoint(byte[] encodedPoint)
	{
		// There is no null check here either, so peerPoint must already exist.
		if (peerPoint.isStructured())
		{
			peerPoint.decode(encodedPoint);
			// keySize is in bits: 32 bytes of keyData give 256, and absent keyData gives 0.
			keySize = peerPoint.keyData == null ? 0 : peerPoint.keyData.length * 8;
		}
		else
		{
			peerPoint.rawData = encodedPoint;
			keySize = peerPoint.rawData.length * 8;
		}
	}

	public void setLocalPoint(EccPoint point)
	{
		if (peerPoint == null)
			peerPoint = new EccPoint();

		peerPoint.copyFrom(point, false);
		keySize = peerPoint.getKeySize();
	}

	public void setCurveId(int curveId)
	{
		if (peerPoint == null)
			peerPoint = new EccPoint();

		peerPoint.curveId = curveId;
	}
	
	public void setCurve(int curveId, boolean isTlsCurveId)
	{
		// an internal id is taken as it is; only a TLS id is converted
		setCurveId(isTlsCurveId ? fromTlsCurveId(curveId) : curveId);
		
		// namedCurve keeps the TLS form only when a TLS id was given; an internal id leaves it
		// unchanged.
		if(isTlsCurveId) {
			namedCurve = curveId;
		}
	}

	public int getCurveId()
	{
		return toTlsCurveId(peerPoint.curveId);
	}

	public static int toTlsCurveId(int internalCurveId)
	{
		int tlsCurveId = 0;
		// Internal ids 3 and 5 both give TLS 29, and 4 and 6 both give 30. A round trip through
		// fromTlsCurveId therefore turns 3 into 5 and 4 into 6. Any other id throws
		// DecodeException.
		switch (internalCurveId)
		{
		case 0:
			tlsCurveId = 23;
			break;
		case 1:
			tlsCurveId = 24;
			break;
		case 2:
			tlsCurveId = 25;
			break;
		case 3:
		case 5:
			tlsCurveId = 29;
			break;
		case 4:
		case 6:
			tlsCurveId = 30;
			break;
		default:
			throw new DecodeException("Unknown ECC curve algorithm.");
		}

		return tlsCurveId;
	}

	public static int fromTlsCurveId(int tlsCurveId)
	{
		int curveId = 0;
		switch (tlsCurveId)
		{
		case 23:
			curveId = 0;
			break;
		case 24:
			curveId = 1;
			break;
		case 25:
			curveId = 2;
			break;
		case 29:
			curveId = 5;
			break;
		case 30:
			curveId = 6;
			break;
		default:
			throw new DecodeException("Unknown TLS ECC curve id.");
		}
		return curveId;
	}
}
