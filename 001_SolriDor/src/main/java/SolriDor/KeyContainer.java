package SolriDor;

/** A decoded key: keyType 1 is RSA, 0 unknown. */
class KeyContainer {
	public RsaKeyData rsaKey = new RsaKeyData();
	public int keyType;
}
