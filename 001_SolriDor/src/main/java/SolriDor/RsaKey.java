/*
 * Holds the eight RSA key components in Buffers and converts them to and from RsaKeyData and key
 * text. Setters store a component or clear it on null or empty input. copyTo builds RsaKeyData and
 * always finishes it with RsaKeyParams.complete. Export methods build key data through copyTo and
 * encode it, while import methods validate the text, decode it and apply it with copyFrom. keyMode
 * picks the export form: 0 is PKCS1, 2 is PKCS8, and any other value uses KeyCodec.exportKey.
 * isEmpty and isPublicOnly decide when an export returns an empty string.
 */
package SolriDor;

public class RsaKey extends KeyBase {
	private Buffer publicExponent = new Buffer();

	private Buffer modulus = new Buffer();

	private Buffer primeP = new Buffer();

	private Buffer primeQ = new Buffer();

	private Buffer primeExponentP = new Buffer();

	private Buffer primeExponentQ = new Buffer();

	private Buffer crtCoefficient = new Buffer();

	private Buffer privateExponent = new Buffer();

	/**
	 * Cache of the most recent public export text, cleared before each export; privatePem plays
	 * the same role for private exports.
	 */
	private Buffer publicPem = new Buffer();

	private Buffer privatePem = new Buffer();
	private int keyMode;

	public RsaKey() {
		reset();
		this.keyMode = 0;
	}

	/**
	 * Only modulus and public exponent are set, so isPublicOnly is true for the result.
	 */
	public RsaKey(byte[] modulus, byte[] publicExponent) {
		this();
		this.modulus.set(modulus);
		this.publicExponent.set(publicExponent);
	}

	/**
	 * This constructor derives the public exponent from the others; the CRT coefficient stays empty.
	 */
	public RsaKey(byte[] modulus, byte[] privateExponent, byte[] primeP, byte[] primeQ, byte[] primeExponentP, byte[] primeExponentQ) {
		this();
		this.modulus.set(modulus);
		this.privateExponent.set(privateExponent);
		this.primeP.set(primeP);
		this.primeQ.set(primeQ);
		this.primeExponentP.set(primeExponentP);
		this.primeExponentQ.set(primeExponentQ);
		// The public exponent is still empty here, so copyTo leaves k.publicExponent untouched.
		// The value read back is whatever RsaKeyData holds after RsaKeyParams.complete.
		RsaKeyData k = new RsaKeyData();
		copyTo(k);
		setPublicExponent(k.publicExponent);
	}

	public byte[] getPublicExponent() {
		return readBytes(this.publicExponent);
	}

	/**
	 * Null or zero-length input clears the component. Every setter in this class follows the same
	 * rule through writeBytes.
	 */
	public void setPublicExponent(byte[] value) {
		writeBytes(this.publicExponent, value, 0, (value == null) ? 0 : value.length);
	}

	public byte[] getModulus() {
		return readBytes(this.modulus);
	}

	public void setModulus(byte[] value) {
		writeBytes(this.modulus, value, 0, (value == null) ? 0 : value.length);
	}

	public byte[] getPrimeP() {
		return readBytes(this.primeP);
	}

	public void setPrimeP(byte[] value) {
		writeBytes(this.primeP, value, 0, (value == null) ? 0 : value.length);
	}

	public byte[] getPrimeQ() {
		return readBytes(this.primeQ);
	}

	public void setPrimeQ(byte[] value) {
		writeBytes(this.primeQ, value, 0, (value == null) ? 0 : value.length);
	}

	public byte[] getPrimeExponentP() {
		return readBytes(this.primeExponentP);
	}

	public void setPrimeExponentP(byte[] value) {
		writeBytes(this.primeExponentP, value, 0, (value == null) ? 0 : value.length);
	}

	public byte[] getPrimeExponentQ() {
		return readBytes(this.primeExponentQ);
	}

	public void setPrimeExponentQ(byte[] value) {
		writeBytes(this.primeExponentQ, value, 0, (value == null) ? 0 : value.length);
	}

	public byte[] getCrtCoefficient() {
		return readBytes(this.crtCoefficient);
	}

	public void setCrtCoefficient(byte[] value) {
		writeBytes(this.crtCoefficient, value, 0, (value == null) ? 0 : value.length);
	}

	public byte[] getPrivateExponent() {
		return readBytes(this.privateExponent);
	}

	public void setPrivateExponent(byte[] value) {
		writeBytes(this.privateExponent, value, 0, (value == null) ? 0 : value.length);
	}

	public int getKeyMode() {
		return this.keyMode;
	}

	public void setKeyMode(int mode) {
		this.keyMode = mode;
	}

	/**
	 * Returns an empty string for an empty key. The false argument makes copyTo pass only modulus
	 * and public exponent, so private parts never reach the public text.
	 */
	public String exportPublicKeyPem() {
		if (isEmpty())
			return "";
		this.publicPem.clear();
		if (this.keyMode == 0) {
			exportEncoded(false, true, this.publicPem);
		} else if (this.keyMode == 2) {
			exportEncoded(false, false, this.publicPem);
		} else {
			exportKey(false, this.publicPem);
		}
		return this.publicPem.getValue();
	}

	/**
	 * Null or empty text is ignored. Because isPrivateKey is false, only modulus and public
	 * exponent are replaced and any private components already held are kept.
	 */
	public void importPublicKeyPem(String publicKeyPem) {
		if (publicKeyPem != null && publicKeyPem.length() > 0) {
			validateKeyText(publicKeyPem, false);
			if (KeyFormat.hasPrefix(publicKeyPem)) {
				importPrefixed(publicKeyPem, false);
			} else {
				importEncoded(publicKeyPem, false);
			}
		}
	}

	/**
	 * Returns an empty string unless the private part is usable by the isPublicOnly test.
	 */
	public String exportPrivateKeyPem() {
		if (isPublicOnly())
			return "";
		this.privatePem.clear();
		if (this.keyMode == 0) {
			exportEncoded(true, true, this.privatePem);
		} else if (this.keyMode == 2) {
			exportEncoded(true, false, this.privatePem);
		} else {
			exportKey(true, this.privatePem);
		}
		return this.privatePem.getValue();
	}

	public void importPrivateKeyPem(String privateKeyPem) {
		if (privateKeyPem != null && privateKeyPem.length() > 0) {
			validateKeyText(privateKeyPem, true);
			if (KeyFormat.hasPrefix(privateKeyPem)) {
				importPrefixed(privateKeyPem, true);
			} else {
				importEncoded(privateKeyPem, true);
			}
		}
	}

	/**
	 * Every component is overwritten, and a null field in the source clears the matching component
	 * here.
	 */
	public void copyFrom(RsaKeyData key) {
		copyFrom(key, true);
	}

	/**
	 * With canWrite false, only the modulus and public exponent are copied. The other components
	 * keep their current values.
	 */
	public void copyFrom(RsaKeyData key, boolean canWrite) {
		setPublicExponent(key.publicExponent);
		setModulus(key.modulus);
		if (canWrite) {
			setPrivateExponent(key.privateExponent);
			setPrimeP(key.primeP);
			setPrimeQ(key.primeQ);
			setPrimeExponentP(key.primeExponentP);
			setPrimeExponentQ(key.primeExponentQ);
			setCrtCoefficient(key.crtCoefficient);
		}
	}

	public void copyTo(RsaKeyData key) {
		copyTo(key, true);
	}

	/**
	 * Components that are empty here leave the target's field untouched. canRead false limits the
	 * copy to the modulus and public exponent. The result always passes through
	 * RsaKeyParams.complete.
	 */
	public void copyTo(RsaKeyData key, boolean canRead) {
		if (this.publicExponent.length() > 0)
			key.publicExponent = getPublicExponent();
		if (this.modulus.length() > 0)
			key.modulus = getModulus();
		if (canRead) {
			if (this.privateExponent.length() > 0)
				key.privateExponent = getPrivateExponent();
			if (this.primeP.length() > 0)
				key.primeP = getPrimeP();
			if (this.primeQ.length() > 0)
				key.primeQ = getPrimeQ();
			if (this.primeExponentP.length() > 0)
				key.primeExponentP = getPrimeExponentP();
			if (this.primeExponentQ.length() > 0)
				key.primeExponentQ = getPrimeExponentQ();
			if (this.crtCoefficient.length() > 0)
				key.crtCoefficient = getCrtCoefficient();
		}
		RsaKeyParams.complete(key);
	}

	public void reset() {
		this.publicExponent.clear();
		this.modulus.clear();
		this.primeP.clear();
		this.primeQ.clear();
		this.primeExponentP.clear();
		this.primeExponentQ.clear();
		this.crtCoefficient.clear();
		this.privateExponent.clear();
		this.publicPem.clear();
		this.privatePem.clear();
	}

	/**
	 * Only the eight key components count; the two cached text buffers do not.
	 */
	public boolean isEmpty() {
		return (this.modulus.length() > 0 || this.publicExponent.length() > 0 || this.primeP.length() > 0 || this.primeQ.length() > 0 || this.primeExponentP.length() > 0 || this.primeExponentQ.length() > 0 || this.crtCoefficient.length() > 0 || this.privateExponent.length() > 0) ? false : true;
	}

	public boolean isPublicOnly() {
		// True when the key is empty, or when the private exponent is missing together with any of
		// the two primes or two prime exponents.
		return (isEmpty() || (this.privateExponent.length() <= 0 && (this.primeP.length() <= 0 || this.primeQ.length() <= 0 || this.primeExponentP.length() <= 0 || this.primeExponentQ.length() <= 0)));
	}

	private byte[] readBytes(Buffer b) {
		return b.getBytes();
	}

	/**
	 * Every call in this class passes offset 0 and the full array length, so the range check fails
	 * only for other arguments. Otherwise error 105 is thrown.
	 */
	private void writeBytes(Buffer b, byte[] bytesReadable, int offset, int count) {
		if (bytesReadable != null && count > 0) {
			if (offset + count > bytesReadable.length)
				throw new DecodeException(105, "RSA key parameters incorrect.");
			b.set(ByteArrays.slice(bytesReadable, offset, count));
		} else {
			b.clear();
		}
	}

	/**
	 * keyType 1 is the value importEncoded requires, and asPKCS1 chooses between the PKCS1 and
	 * PKCS8 encoding names.
	 */
	private void exportEncoded(boolean isPrivateKey, boolean asPKCS1, Buffer outputKey) {
		KeyContainer key = new KeyContainer();
		copyTo(key.rsaKey, isPrivateKey);
		key.keyType = 1;
		outputKey.set(KeyCodec.encode(key, asPKCS1 ? "PKCS1" : "PKCS8"));
	}

	/**
	 * Decoded keys with any keyType other than 1 are rejected with error 122. The isPrivateKey
	 * flag is passed as canWrite, so a public import keeps existing private components.
	 */
	private void importEncoded(String keyString, boolean isPrivateKey) {
		KeyContainer key = new KeyContainer();
		KeyCodec.decode(key, keyString);
		if (key.keyType != 1)
			throw new DecodeException(122, "The specified key is invalid.");
		copyFrom(key.rsaKey, isPrivateKey);
	}

	/**
	 * Unlike the PEM exporters, this throws error 102 on an empty key instead of returning an
	 * empty string.
	 */
	public void exportKey(boolean privateKey, Buffer outputKey) {
		if (isEmpty())
			throw new DecodeException(102, "No Key specified.");
		RsaKeyData key = new RsaKeyData();
		copyTo(key, privateKey);
		outputKey.set(KeyCodec.exportKey(key, privateKey));
	}

	/**
	 * The cast requires KeyCodec.importKey to return RsaKeyData for this request.
	 */
	public void importPrefixed(String prefixedKey, boolean privatekey) {
		RsaKeyData keydata = (RsaKeyData) KeyCodec.importKey(new KeyImportRequest(17, prefixedKey, "", "*"));
		copyFrom(keydata, privatekey);
	}

	// Rejects key text whose header or XML content does not match the expected key kind
	private void validateKeyText(String key, boolean privatekey) {
		boolean valid = false;
		Buffer text = new Buffer();
		text.set(key);
		// All checks run on the trimmed text.
		text.trim();
		if (privatekey) {
			valid = (text.startsWith("-----BEGIN RSA PRIVATE") || text.startsWith("-----BEGIN PRIVATE"));
			if (!valid)
				valid = (text.startsWith("<RSAKeyValue>") && (text.indexOf("<D>") > 0 || text.indexOf("<d>") > 0));
		} else {
			// Any header beginning -----BEGIN RSA passes, so an RSA private key header is accepted
			// for a public import too.
			valid = (text.startsWith("-----BEGIN RSA") || text.startsWith("-----BEGIN PUBLIC") || text.startsWith("<RSAKeyValue>"));
		}
		if (!valid)
			throw new DecodeException(122, "The specified key is invalid.");
	}

	public Object clone() throws CloneNotSupportedException {
		// Each component gets its own new Buffer, so the clone does not hold the same Buffer
		// objects as this key.
		RsaKey key = (RsaKey) super.clone();
		key.publicExponent = new Buffer(publicExponent);
		key.modulus = new Buffer(modulus);
		key.primeP = new Buffer(primeP);
		key.primeQ = new Buffer(primeQ);
		key.primeExponentP = new Buffer(primeExponentP);
		key.primeExponentQ = new Buffer(primeExponentQ);
		key.crtCoefficient = new Buffer(crtCoefficient);
		key.privateExponent = new Buffer(privateExponent);
		key.publicPem = new Buffer(publicPem);
		key.privatePem = new Buffer(privatePem);
		return key;
	}
}
