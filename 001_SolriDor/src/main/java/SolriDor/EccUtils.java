/*
 * Generates key pairs and computes shared secrets on the NIST and X curves through JDK providers,
 * keeping only the encoded public point in an EccPoint. It also maps hash names to BouncyCastle
 * digests, which PBKDF2 uses too. computeSharedSecret needs as own a point that holds a private
 * key, such as one from generateKey. Its SubjectPublicKeyInfo serves as the template into which
 * the peer's point is written.
 */
package SolriDor;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/** ECDH/XDH on the JDK, digests and PBKDF2 on BouncyCastle. */
class EccUtils
{
	// by internal curve id: the JDK curve name and the length of the encoded public point
	private static final String[] CURVES = { "secp256r1", "secp384r1", "secp521r1", "X25519", "X448", "X25519", "X448" };
	/**
	 * Ids 3 and 5 name the same curve, and so do ids 4 and 6, so the keys they give have the same
	 * form.
	 */
	private static final int[] POINT_LENGTHS = { 65, 97, 133, 32, 56, 32, 56 };

	public static EccPoint generateKey(int curveId) throws EccException
	{
		try
		{
			EccPoint point = new EccPoint();
			point.curveId = curveId;
			// Ids up to 2 use EC with a named curve; the others use XDH. An id outside 0 to 6
			// fails on the table lookup and is reported as an EccException.
			KeyPairGenerator generator = KeyPairGenerator.getInstance(point.isStructured() ? "EC" : "XDH");
			generator.initialize(point.isStructured() ? (AlgorithmParameterSpec) new ECGenParameterSpec(CURVES[curveId]) : new NamedParameterSpec(CURVES[curveId]));
			KeyPair pair = generator.generateKeyPair();
			point.privateKey = pair.getPrivate();
			point.publicKey = pair.getPublic();
			// the encoded point is the tail of the X.509 SubjectPublicKeyInfo
			byte[] spki = pair.getPublic().getEncoded();
			// For P-256 this is the last 65 bytes, the uncompressed point; for X25519 it is the
			// last 32 bytes, the raw u-coordinate.
			byte[] encoded = Arrays.copyOfRange(spki, spki.length - POINT_LENGTHS[curveId], spki.length);
			if (point.isStructured())
				point.keyData = encoded;
			else
				point.rawData = encoded;
			return point;
		}
		catch (Exception e)
		{
			throw new EccException("Cannot generate an ECC key: " + ErrorMessages.getMessage(e));
		}
	}

	/** The peer's point goes into a copy of our own SubjectPublicKeyInfo, which names the same curve. */
	public static byte[] computeSharedSecret(EccPoint own, EccPoint peer) throws EccException
	{
		try
		{
			byte[] point = peer.isStructured() ? peer.keyData : peer.rawData;
			byte[] spki = own.publicKey.getEncoded();
			// The ids are compared as stored, so a peer of id 5 does not match an own key of id 3.
			// A point of the wrong length is rejected before it is copied.
			if (peer.curveId != own.curveId || point.length != POINT_LENGTHS[own.curveId])
				throw new EccException("Invalid ECC point.");
			// Only the tail is overwritten; the header, with its algorithm and curve, stays that
			// of our own key.
			System.arraycopy(point, 0, spki, spki.length - point.length, point.length);
			String algorithm = own.isStructured() ? "EC" : "XDH";
			KeyAgreement agreement = KeyAgreement.getInstance(own.isStructured() ? "ECDH" : "XDH");
			agreement.init(own.privateKey);
			agreement.doPhase(KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(spki)), true);
			return agreement.generateSecret();
		}
		catch (EccException e)
		{
			// Rethrown as is, so the invalid-point message is not wrapped in the generic one.
			throw e;
		}
		catch (Exception e)
		{
			throw new EccException("Cannot compute the shared secret: " + ErrorMessages.getMessage(e));
		}
	}

	/** PBKDF2 of the FIPS path. */
	public static byte[] derive(int iterations, String hmacName, byte[] password, byte[] salt, int keyLengthBytes) throws EccException
	{
		// The length comes in bytes and goes to the engine in bits, so 32 bytes become 256.
		return new Pbkdf2Engine().derive(getDigest(hmacName), password, salt, iterations, keyLengthBytes * 8);
	}

	/** The digest of a hash or HMAC name: "SHA1" and "HMACSHA1" both give SHA-1. */
	public static Digest getDigest(String name) throws EccException
	{
		// Upper-casing makes names case-insensitive, and only a leading HMAC is stripped.
		// "hmacsha256" therefore gives SHA-256, while "SHA-256" with a hyphen is rejected.
		switch (name.toUpperCase().replaceFirst("^HMAC", ""))
		{
		case "SHA1":
			return new SHA1Digest();
		case "SHA224":
			return new SHA224Digest();
		case "SHA256":
			return new SHA256Digest();
		case "SHA384":
			return new SHA384Digest();
		case "SHA512":
			return new SHA512Digest();
		case "MD5":
			return new MD5Digest();
		case "MD2":
			return new MD2Digest();
		case "RIPEMD160":
			return new RIPEMD160Digest();
		default:
			throw new EccException("Unsupported hash algorithm: " + name);
		}
	}
}
