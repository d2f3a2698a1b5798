package SolriDor;

/** Tells the key text forms apart. */
class KeyFormat {
	/** True for the XML &lt;RSAKeyValue&gt; form, which KeyCodec.importKey reads; PEM goes to KeyCodec.decode. */
	static boolean hasPrefix(String key) {
		return key.trim().startsWith("<");
	}
}
