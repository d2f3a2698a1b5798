/*
 * Wraps key data and one signature packet and keeps a status number that applyRevocation moves
 * between values. The getters fall back to fixed defaults when the packet is empty. Fingerprint
 * and key id are written as hex into buffers that are cleared and reused on each call.
 */
package SolriDor;

class PgpKeyInfo extends PgpObject implements Cloneable {
	public PgpKeyInfo() {
		keyData = new PgpKey();
		signaturePacket = new SignaturePacket();

		state = 1;
		signaturePacket.reset();
		keyData.reset();
	}

	/**
	 * packet must not be null, while a null key leaves the current key data untouched; the status
	 * is reset to 1 either way.
	 */
	void copyFrom(PgpKey pgpKeyData, SignaturePacket packet) {
		if (pgpKeyData != null)
			keyData.load(pgpKeyData.getData(), pgpKeyData.getDataLength());
		signaturePacket.load(packet.getData(), packet.getDataLength());
		state = 1;
	}

	public boolean hasValidSignature() {
		// True only when the packet's signature type is 32; an empty packet reports type 31
		// through getType.
		return signaturePacket.getSignatureType() == 32;
	}

	public SignaturePacket getSignaturePacket() {
		return signaturePacket;
	}

	public PgpKey getKeyData() {
		return keyData;
	}

	public long getCreationTime() {
		// With an empty packet these getters return defaults instead: the current time, version 1,
		// algorithm 2 and type 31.
		return !PacketUtils.isEmpty(signaturePacket) ? signaturePacket.getCreationTime()
				: HexUtils.currentTime();
	}

	public int getVersion() {
		return !PacketUtils.isEmpty(signaturePacket) ? signaturePacket.getVersion() : 1;
	}

	public int getAlgorithm() {
		return !PacketUtils.isEmpty(signaturePacket) ? signaturePacket.getAlgorithm() : 2;
	}

	public int getType() {
		return !PacketUtils.isEmpty(signaturePacket) ? signaturePacket.getSignatureType() : 31 /* 0x1f */;
	}

	public String getFingerprint() {
		// The shared hashBuffer is cleared first so that hex from an earlier call does not remain.
		hashBuffer.clear();
		Buffer buffer = new Buffer();
		buffer.set(signaturePacket.getHashData());
		HexUtils.toHex(buffer.getBytes(), buffer.length(), hashBuffer);
		return hashBuffer.getValue();
	}

	public int getStatus() {
		return state;
	}

	public String getKeyId() {
		keyBuffer.clear();
		// Converts the first 8 bytes of the issuer key id to hex.
		HexUtils.toHex(signaturePacket.getIssuerKeyId(), 8, keyBuffer);
		return keyBuffer.getValue();
	}

	public int getKeyFlags() {
		return signaturePacket.getKeyFlags();
	}

	public void writeSignature(Buffer buffer) {
		buffer.append(signaturePacket.getEncoded());
	}

	public boolean isNewerThan(long currentTime) {
		// The comparison is strict: a creation time equal to currentTime is not newer.
		return signaturePacket.getCreationTime() > currentTime;
	}

	public void setStatus(int newStatus) {
		state = newStatus;
	}

	public void applyRevocation(PgpKey revocationKey) {
		// Statuses 2 and 4 are left as they are. Otherwise an empty packet gives 4. A matching
		// 8-byte issuer id with a verified signature gives 2. A matching id whose verification
		// fails throws DecodeException 119 and keeps the status. A different issuer id gives 0.
		if (state != 2 && state != 4) {
			if (PacketUtils.isEmpty(signaturePacket)) {
				state = 4;
			} else {
				Buffer buffer = new Buffer();
				revocationKey.writeKeyId(buffer);
				if (buffer.matches(signaturePacket.getIssuerKeyId(), 8)) {
					if (signaturePacket.verify(revocationKey, keyData)) {
						state = 2;
					} else {
						throw new DecodeException(119,
								"Revocation signature is not valid!");
					}
				} else {
					state = 0;
				}
			}
		}
	}

	@Override
	public Object clone() throws java.lang.CloneNotSupportedException {
		// Builds a fresh object, loads the key and packet data into its own instances, then
		// restores the status that copyFrom had reset to 1.
		PgpKeyInfo copy = new PgpKeyInfo();
		copy.copyFrom(keyData, signaturePacket);
		copy.setStatus(state);
		return copy;
	}

	private SignaturePacket signaturePacket;
	private PgpKey keyData;
	private int state;
	private Buffer hashBuffer = new Buffer();
	private Buffer keyBuffer = new Buffer();
}
