package SolriDor;

/**
 * Each RSA component is kept in a Buffer, and an empty buffer means the component is absent.
 * keyMode picks the export format: 0 is PKCS1, 2 is PKCS8, and any other value goes through
 * KeyCodec.exportKey.
 */
public class RsaKey extends KeyBase {
	private Buffer privateExponent = new Buffer();

	private Buffer modulus = new Buffer();

	private Buffer primeP = new Buffer();

	private Buffer primeQ = new Buffer();

	private Buffer primeExponentP = new Buffer();

	private Buffer primeExponentQ = new Buffer();

	private Buffer crtCoefficient = new Buffer();

	private Buffer publicExponent = new Buffer();

	private Buffer privatePem = new Buffer();

	private Buffer publicPem = new Buffer();
	private int keyMode;

	public RsaKey() {
		reset();
		this.keyMode = 0;
	}

	public RsaKey(byte[] modulus, byte[] privateExponent) {
		this();
		this.modulus.set(modulus);
		this.privateExponent.set(privateExponent);
	}

	/**
	 * This constructor leaves the private exponent and CRT coefficient empty.
	 */
	public RsaKey(byte[] modulus, byte[] publicExponent, byte[] primeP, byte[] primeQ, byte[] primeExponentP, byte[] primeExponentQ) {
		this();
		this.modulus.set(modulus);
		this.publicExponent.set(publicExponent);
		this.primeP.set(primeP);
		this.primeQ.set(primeQ);
		this.primeExponentP.set(primeExponentP);
		this.primeExponentQ.set(primeExponentQ);
	}

	public byte[] getPrivateExponent() {
		return readBytes(this.privateExponent);
	}

	public void setPrivateExponent(byte[] value) {
		// A null or empty value clears the component rather than storing zero bytes. All setters
		// follow this rule.
		writeBytes(this.privateExponent, value, 0, (value == null) ? 0 : value.length);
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

	public byte[] getPublicExponent() {
		return readBytes(this.publicExponent);
	}

	public void setPublicExponent(byte[] value) {
		writeBytes(this.publicExponent, value, 0, (value == null) ? 0 : value.length);
	}

	public int getKeyMode() {
		return this.keyMode;
	}

	public void setKeyMode(int mode) {
		this.keyMode = mode;
	}

	public String exportPrivateKeyPem() {
		// Returns "" instead of throwing when no component is set.
		if (isEmpty())
			return "";
		this.privatePem.clear();
		if (this.keyMode == 0) {
			exportEncoded(false, true, this.privatePem);
		} else if (this.keyMode == 2) {
			exportEncoded(false, false, this.privatePem);
		} else {
			exportKey(false, this.privatePem);
		}
		return this.privatePem.toText();
	}

	public void importPrivateKeyPem(String privateKeyPem) {
		if (privateKeyPem != null && privateKeyPem.length() > 0) {
			validateKeyText(privateKeyPem, false);
			// Prefixed text goes through KeyCodec.importKey. Anything else is decoded as an
			// encoded key container.
			if (KeyFormat.hasPrefix(privateKeyPem)) {
				importPrefixed(privateKeyPem, false);
			} else {
				importEncoded(privateKeyPem, false);
			}
		}
	}

	public String exportPublicKeyPem() {
		if (isPublicOnly())
			return "";
		this.publicPem.clear();
		if (this.keyMode == 0) {
			exportEncoded(true, true, this.publicPem);
		} else if (this.keyMode == 2) {
			exportEncoded(true, false, this.publicPem);
		} else {
			exportKey(true, this.publicPem);
		}
		return this.publicPem.toText();
	}

	public void importPublicKeyPem(String publicKeyPem) {
		if (publicKeyPem != null && publicKeyPem.length() > 0) {
			validateKeyText(publicKeyPem, true);
			if (KeyFormat.hasPrefix(publicKeyPem)) {
				importPrefixed(publicKeyPem, true);
			} else {
				importEncoded(publicKeyPem, true);
			}
		}
	}

	public void copyFrom(RsaKeyData key) {
		copyFrom(key, true);
	}

	/**
	 * With canWrite false, only the modulus and private exponent are copied. The other components
	 * keep their current values.
	 */
	public void copyFrom(RsaKeyData key, boolean canWrite) {
		setPrivateExponent(key.privateExponent);
		setModulus(key.modulus);
		if (canWrite) {
			setPublicExponent(key.publicExponent);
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
	 * copy to the modulus and private exponent. The result always passes through
	 * RsaKeyParams.complete.
	 */
	public void copyTo(RsaKeyData key, boolean canRead) {
		if (this.privateExponent.length() > 0)
			key.privateExponent = getPrivateExponent();
		if (this.modulus.length() > 0)
			key.modulus = getModulus();
		if (canRead) {
			if (this.publicExponent.length() > 0)
				key.publicExponent = getPublicExponent();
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
		this.privateExponent.clear();
		this.modulus.clear();
		this.primeP.clear();
		this.primeQ.clear();
		this.primeExponentP.clear();
		this.primeExponentQ.clear();
		this.crtCoefficient.clear();
		this.publicExponent.clear();
		this.privatePem.clear();
		// The cached PEM text is cleared too, so a stale export cannot outlive the key.
		this.publicPem.clear();
	}

	public boolean isEmpty() {
		// True only when all eight components are empty. The PEM buffers are not considered.
		return (this.modulus.length() > 0 || this.privateExponent.length() > 0 || this.primeP.length() > 0 || this.primeQ.length() > 0 || this.primeExponentP.length() > 0 || this.primeExponentQ.length() > 0 || this.crtCoefficient.length() > 0 || this.publicExponent.length() > 0) ? false : true;
	}

	public boolean isPublicOnly() {
		// True when the key is empty, or when the public exponent is missing together with any of
		// the two primes or two prime exponents.
		return (isEmpty() || (this.publicExponent.length() <= 0 && (this.primeP.length() <= 0 || this.primeQ.length() <= 0 || this.primeExponentP.length() <= 0 || this.primeExponentQ.length() <= 0)));
	}

	private byte[] readBytes(Buffer b) {
		return b.toBytes();
	}

	private void writeBytes(Buffer b, byte[] bytesReadable, int offset, int count) {
		// Null or a count of zero clears the buffer. A range past the array end fails with 105;
		// for example, a length of 4 with offset 0 and count 5 fails.
		if (bytesReadable != null && count > 0) {
			if (offset + count > bytesReadable.length)
				throw new DecodeException(105, "RSA key parameters incorrect.");
			b.set(ByteArrays.slice(bytesReadable, offset, count));
		} else {
			b.clear();
		}
	}

	private void exportEncoded(boolean isPublicKey, boolean asPKCS1, Buffer outputKey) {
		KeyContainer key = new KeyContainer();
		copyTo(key.rsaKey, isPublicKey);
		// Key type 1 is the only type importEncoded accepts back.
		key.keyType = 1;
		outputKey.set(KeyCodec.encode(key, asPKCS1 ? "PKCS1" : "PKCS8"));
	}

	private void importEncoded(String keyString, boolean isPublicKey) {
		KeyContainer key = new KeyContainer();
		KeyCodec.decode(key, keyString);
		if (key.keyType != 1)
			throw new DecodeException(122, "The specified key is invalid.");
		copyFrom(key.rsaKey, isPublicKey);
	}

	public void exportKey(boolean publicKey, Buffer outputKey) {
		// Unlike the PEM exports, this throws 102 on an empty key instead of returning "".
		if (isEmpty())
			throw new DecodeException(102, "No Key specified.");
		RsaKeyData key = new RsaKeyData();
		copyTo(key, publicKey);
		outputKey.set(KeyCodec.exportKey(key, publicKey));
	}

	public void importPrefixed(String prefixedKey, boolean publickey) {
		RsaKeyData keydata = (RsaKeyData) KeyCodec.importKey(new KeyImportRequest(17, prefixedKey, "", "*"));
		copyFrom(keydata, publickey);
	}

	// Rejects key text whose header or XML content does not match the expected key kind
	private void validateKeyText(String key, boolean publickey) {
		boolean flag = false;
		Buffer ab = new Buffer();
		ab.set(key);
		// The text is trimmed first so leading whitespace does not defeat the prefix checks.
		ab.trim();
		if (publickey) {
			flag = (ab.startsWith("-----BEGIN RSA PRIVATE") || ab.startsWith("-----BEGIN PRIVATE"));
			if (!flag)
				flag = (ab.startsWith("<RSAKeyValue>") && (ab.indexOf("<D>") > 0 || ab.indexOf("<d>") > 0));
		} else {
			flag = (ab.startsWith("-----BEGIN RSA") || ab.startsWith("-----BEGIN PUBLIC") || ab.startsWith("<RSAKeyValue>"));
		}
		if (!flag)
			throw new DecodeException(122, "The specified key is invalid.");
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
