package SolriDor;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/** An OpenPGP public key, loaded from its key packet (or a key ring that starts with it); parsed by bcpg. */
class PgpKey extends PgpObject {
	PGPPublicKey key;

	public void reset() {
		data = new byte[0];
		key = null;
	}

	public void load(byte[] bytes, int length) {
		data = ByteArrays.slice(bytes, 0, length);
		try {
			key = length == 0 ? null : new PGPPublicKeyRing(data, new BcKeyFingerprintCalculator()).getPublicKey();
		} catch (Exception e) {
			throw new DecodeException(e);
		}
	}

	/** The 8-byte key id, big-endian. */
	public void writeKeyId(Buffer out) {
		for (int i = 7; i >= 0; i--)
			out.append((byte) (key.getKeyID() >>> (8 * i)));
	}
}
