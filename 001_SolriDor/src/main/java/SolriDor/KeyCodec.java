/*
 * Converts RSA keys between RsaKeyData byte arrays and text. It handles PEM in PKCS#1 or
 * PKCS#8/X.509 through BouncyCastle, and the XML RSAKeyValue form with Base64 values. encode and
 * exportKey write; decode and importKey read. Both readers store components through set, which
 * turns big integers into unsigned byte arrays in the fixed order of the XML array, and big turns
 * them back for encoding.
 */
package SolriDor;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/** RSA keys as PEM (PKCS#1 or PKCS#8/X.509, on BouncyCastle) and as XML &lt;RSAKeyValue&gt;. */
class KeyCodec {
	/**
	 * The rsaEncryption algorithm with a NULL parameter, used to wrap PKCS#1 structures into
	 * PKCS#8 and X.509 key infos.
	 */
	private static final AlgorithmIdentifier RSA = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
	// XML element names, in the order of the RsaKeyData fields they hold
	private static final String[] XML = { "Modulus", "Exponent", "P", "Q", "DP", "DQ", "InverseQ", "D" };

	/** A private key when the private exponent is there, else a public key. */
	static String encode(KeyContainer key, String format) {
		RsaKeyData k = key.rsaKey;
		// Only the exact text "PKCS1" picks the bare PKCS#1 form; any other format, null included,
		// gives PRIVATE KEY or PUBLIC KEY.
		boolean pkcs1 = "PKCS1".equals(format);
		try {
			PemObject pem;
			if (k.privateExponent != null) {
				// big turns a missing component into zero, so a private key lacking some CRT
				// values still encodes, with zeros in their place.
				RSAPrivateKey rsa = new RSAPrivateKey(big(k.modulus), big(k.publicExponent), big(k.privateExponent), big(k.primeP), big(k.primeQ), big(k.primeExponentP), big(k.primeExponentQ), big(k.crtCoefficient));
				pem = pkcs1 ? new PemObject("RSA PRIVATE KEY", rsa.getEncoded()) : new PemObject("PRIVATE KEY", new PrivateKeyInfo(RSA, rsa).getEncoded());
			} else {
				RSAPublicKey rsa = new RSAPublicKey(big(k.modulus), big(k.publicExponent));
				pem = pkcs1 ? new PemObject("RSA PUBLIC KEY", rsa.getEncoded()) : new PemObject("PUBLIC KEY", new SubjectPublicKeyInfo(RSA, rsa).getEncoded());
			}
			StringWriter text = new StringWriter();
			PemWriter writer = new PemWriter(text);
			writer.writeObject(pem);
			writer.close();
			return text.toString();
		} catch (Exception e) {
			// Any encoding failure is rethrown as DecodeException.
			throw new DecodeException(e);
		}
	}

	/** Sets keyType 1 and the components for an RSA key in PEM; anything else leaves keyType 0. */
	static void decode(KeyContainer key, String text) {
		RsaKeyData k = key.rsaKey;
		try {
			// Only the first PEM block is read; trimming lets leading and trailing whitespace
			// through.
			PemObject pem = new PemReader(new StringReader(text.trim())).readPemObject();
			byte[] der = pem.getContent();
			switch (pem.getType()) {
			case "PRIVATE KEY":
				// No break here: the PKCS#8 wrapper is unwrapped to its inner PKCS#1 encoding,
				// then falls into the RSA PRIVATE KEY case, which reads it.
				der = PrivateKeyInfo.getInstance(der).parsePrivateKey().toASN1Primitive().getEncoded();
			case "RSA PRIVATE KEY":
				RSAPrivateKey rsa = RSAPrivateKey.getInstance(der);
				set(k, rsa.getModulus(), rsa.getPublicExponent(), rsa.getPrime1(), rsa.getPrime2(), rsa.getExponent1(), rsa.getExponent2(), rsa.getCoefficient(), rsa.getPrivateExponent());
				break;
			case "PUBLIC KEY":
				// Likewise, the X.509 key info is unwrapped to the PKCS#1 public key and falls
				// through to the next case.
				der = SubjectPublicKeyInfo.getInstance(der).parsePublicKey().getEncoded();
			case "RSA PUBLIC KEY":
				RSAPublicKey pub = RSAPublicKey.getInstance(der);
				set(k, pub.getModulus(), pub.getPublicExponent());
				break;
			default:
				// Other PEM types return before keyType is set, so it keeps its earlier value.
				return;
			}
			// Reached only after a successful RSA parse; any exception goes to the catch and
			// leaves keyType unchanged.
			key.keyType = 1;
		} catch (Exception e) {
			// not an RSA key
		}
	}

	/** The XML form; the private components only when asked for. */
	static String exportKey(RsaKeyData k, boolean privateKey) {
		// Listed in the same order as XML, so values[i] is written under XML[i].
		byte[][] values = { k.modulus, k.publicExponent, k.primeP, k.primeQ, k.primeExponentP, k.primeExponentQ, k.crtCoefficient, k.privateExponent };
		StringBuilder xml = new StringBuilder("<RSAKeyValue>");
		// The bound 2 keeps only Modulus and Exponent for a public export; null components are
		// left out rather than written empty.
		for (int i = 0; i < (privateKey ? XML.length : 2); i++)
			if (values[i] != null)
				xml.append('<').append(XML[i]).append('>').append(Base64.getEncoder().encodeToString(values[i])).append("</").append(XML[i]).append('>');
		return xml.append("</RSAKeyValue>").toString();
	}

	static Object importKey(KeyImportRequest request) {
		BigInteger[] values = new BigInteger[XML.length];
		for (int i = 0; i < XML.length; i++) {
			// Each element is matched without regard to case, and only its first occurrence
			// counts. The MIME decoder accepts line breaks inside the Base64 text, and each value
			// is read as unsigned.
			Matcher m = Pattern.compile("<" + XML[i] + ">([^<]*)</" + XML[i] + ">", Pattern.CASE_INSENSITIVE).matcher(request.key);
			if (m.find())
				values[i] = new BigInteger(1, Base64.getMimeDecoder().decode(m.group(1).trim()));
		}
		// The modulus is the only required element; a key holding just Modulus becomes an
		// RsaKeyData with every other field null.
		if (values[0] == null)
			throw new DecodeException(122, "The specified key is invalid.");
		RsaKeyData k = new RsaKeyData();
		set(k, values);
		return k;
	}

	private static void set(RsaKeyData k, BigInteger... v) {
		// Sized for all eight fields, so the two-value public call leaves b[2] through b[7] null
		// and clears any private components held before.
		byte[][] b = new byte[XML.length][];
		for (int i = 0; i < v.length; i++)
			b[i] = v[i] == null ? null : BigIntegers.asUnsignedByteArray(v[i]);
		k.modulus = b[0];
		k.publicExponent = b[1];
		k.primeP = b[2];
		k.primeQ = b[3];
		k.primeExponentP = b[4];
		k.primeExponentQ = b[5];
		k.crtCoefficient = b[6];
		k.privateExponent = b[7];
	}

	private static BigInteger big(byte[] b) {
		// A magnitude-only conversion, so a leading byte of 0x80 or more still reads as positive.
		return b == null ? BigInteger.ZERO : new BigInteger(1, b);
	}
}
