package SolriDor;

import java.math.BigInteger;

class EccKeyExchange extends KeyExchange
{
	private EccPoint peerPoint = null;
	private EccPoint localPoint = null;

	@Override
	public byte[] encodePoint()
	{
		if (peerPoint.isStructured())
			return peerPoint.encode(false);
		else
			return peerPoint.rawData;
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
		return EccUtils.computeSharedSecret(peerPoint, localPoint);
	}

	@Override
	public byte[] getSecretBytes() throws EccException
	{
		return getSharedSecret();
	}

	public void loadPeerPoint() throws EccException
	{
		peerPoint = EccUtils.generateKey(localPoint.curveId);
	}

	public void setPeerPoint(EccPoint point)
	{
		peerPoint = point;
	}

	@Override
	public void setEncodedLocalPoint(byte[] encodedPoint)
	{
		if (localPoint.isStructured())
		{
			localPoint.decode(encodedPoint);
			keySize = localPoint.keyData == null ? 0 : localPoint.keyData.length * 8;
		}
		else
		{
			localPoint.rawData = encodedPoint;
			keySize = localPoint.rawData.length * 8;
		}
	}

	public void setLocalPoint(EccPoint point)
	{
		if (localPoint == null)
			localPoint = new EccPoint();

		localPoint.copyFrom(point, false);
		keySize = localPoint.getKeySize();
	}

	public void setCurveId(int curveId)
	{
		if (localPoint == null)
			localPoint = new EccPoint();

		localPoint.curveId = curveId;
	}
	
	public void setCurve(int curveId, boolean isTlsCurveId)
	{
		// an internal id is taken as it is; only a TLS id is converted
		setCurveId(isTlsCurveId ? fromTlsCurveId(curveId) : curveId);
		
		if(isTlsCurveId) {
			namedCurve = curveId;
		}
	}

	public int getCurveId()
	{
		return toTlsCurveId(localPoint.curveId);
	}

	public static int toTlsCurveId(int internalCurveId)
	{
		int tlsCurveId = 0;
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
