/*
 * Holds the raw bytes of one OpenPGP signature packet and, once loaded, the Bouncy Castle
 * signature parsed from them; the getters read that parsed signature, and verify checks a key
 * certification with it.
 */
package SolriDor;

import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;

/** An OpenPGP signature packet; parsed and verified by bcpg. Empty until loaded. */
class SignaturePacket extends PgpObject {
	private PGPSignature signature;

	public void reset() {
		data = new byte[0];
		signature = null;
	}

	public void load(byte[] bytes, int length) {
		// Only the first length bytes are kept. A length of 0 leaves the signature null, so the
		// getters below need a packet loaded with a non-zero length.
		data = ByteArrays.slice(bytes, 0, length);
		try {
			// The bytes must parse as a signature list, of which only the first signature is kept;
			// a parse or cast failure becomes a DecodeException.
			signature = length == 0 ? null : ((PGPSignatureList) new BcPGPObjectFactory(data).nextObject()).get(0);
		} catch (Exception e) {
			throw new DecodeException(e);
		}
	}

	public int getSignatureType() {
		return signature.getSignatureType();
	}

	public long getCreationTime() {
		return signature.getCreationTime().getTime();
	}

	public int getVersion() {
		return signature.getVersion();
	}

	public int getAlgorithm() {
		return signature.getKeyAlgorithm();
	}

	/** The hashed part of the signature (its trailer). */
	public byte[] getHashData() {
		return signature.getSignatureTrailer();
	}

	public byte[] getIssuerKeyId() {
		byte[] id = new byte[8];
		for (int i = 0; i < 8; i++)
			id[i] = (byte) (signature.getKeyID() >>> (8 * (7 - i)));
		return id;
	}

	public int getKeyFlags() {
		return signature.getHashedSubPackets().getKeyFlags();
	}

	public byte[] getEncoded() {
		return data;
	}

	/** True when signer's signature over key (a revocation or direct-key signature) holds. */
	public boolean verify(PgpKey signer, PgpKey key) {
		try {
			signature.init(new BcPGPContentVerifierBuilderProvider(), signer.key);
			return signature.verifyCertification(key.key);
		} catch (Exception e) {
			// Any failure during set-up or checking counts as not verified.
			return false;
		}
	}
}
